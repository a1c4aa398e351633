/*
 * Keeps the server URL, the account and device IDs, the UDP port and the server directory in
 * static fields, so the whole process shares one copy and the last setter to run wins. Until they
 * are set, the strings are null and the port is 0.
 */
package com.rallalin.gps2opengtsfree.model;

/** The app's settings, held statically for its screens and senders. */
public class AppSettings {

    private static String url;
    private static String acctID;
    private static String devID;
    private static int udp;
    // query path on the server, assigned directly by the screens
    public static String sdir;

    public static String getURL() { return url; }
    public static void setURL(String value) { url = value; }

    public static String getSDIR() { return sdir; }

    public static String getAcctID() { return acctID; }
    public static void setAcctID(String value) { acctID = value; }

    public static String getDevID() { return devID; }
    public static void setDevID(String value) { devID = value; }

    public static int getUDP() { return udp; }
    public static void setUDP(int value) { udp = value; }
}
