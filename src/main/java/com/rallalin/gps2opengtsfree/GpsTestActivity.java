/*
 * Sends one test position to the configured tracking server, as an HTTP request or a UDP datagram
 * depending on the "comm_mode" preference. onCreate calls GetPreferences, which fills the static
 * AppSettings fields (URL, UDP port, server directory, account and device IDs) and shows them on
 * screen. The toggle button is enabled only when the "web_logging" preference is longer than six
 * characters. A click builds an RMC sentence stamped with the current UTC date and time, appends
 * its calcChecksum value, stores the message in the shared newURL field and starts one of two
 * background tasks. Each task reads newURL and AppSettings off the main thread, then shows the
 * result in a toast and unchecks the button.
 */
package com.rallalin.gps2opengtsfree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rallalin.gps2opengtsfree.model.AppSettings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class GpsTestActivity extends Activity {

    /**
     * Shared with both tasks, which uncheck it in onPostExecute once a test has finished.
     */
    ToggleButton button;
    /**
     * Written by SendDataUDP.doInBackground and read by its onPostExecute, which AsyncTask runs
     * afterwards on the main thread.
     */
    String udpReply = null;
    /**
     * Set by the click handler before a task starts. In HTTP mode it holds the full request URL;
     * in UDP mode it holds the datagram payload.
     */
    String newURL="";

    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.comtest );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        button = (ToggleButton) findViewById(R.id.TestButton);
        button.setEnabled(false);

        // The length test uses the raw preference, so surrounding spaces count toward the seven
        // characters needed to enable the button.
        String urlString = prefs.getString("web_logging", "");
        GetPreferences();

        if (urlString != null && urlString.length() > 6) {
            button.setEnabled(true);
        }

        button.setOnClickListener(new View.OnClickListener() {
            String CheckSum;
            // Read once, when the listener is created, so a change to "comm_mode" is not seen
            // until the activity is created again. Integer.parseInt throws on a non-numeric value,
            // and any number other than 1 or 2 makes a click do nothing.
            String mode = prefs.getString("comm_mode", "1");
            int mode_int = Integer.parseInt(mode);
            String date, time;


            public void onClick(View v)  {
                // The ddMMyy and HHmmss patterns give six digits each, which is the layout of the
                // RMC date and time fields.
                SimpleDateFormat sdf= new SimpleDateFormat("ddMMyy");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = sdf.format(new Date()).trim();

                SimpleDateFormat stf= new SimpleDateFormat("HHmmss");
                stf.setTimeZone(TimeZone.getTimeZone("UTC"));
                time = stf.format(new Date()).trim();

                // send a fixed test RMC sentence with the current UTC date and time
                switch(mode_int){
                    case 1:
                        // The text passed here must match the sentence put into the URL.
                        // NMEA wants two uppercase hex digits, so a sum of 10 is appended as "0A".
                        CheckSum = String.format("%02X", calcChecksum("$GPRMC,"+time+",A,3128.7540,N,14257.6714,W,000.0,000.0,"+date+",,*", false));
                        Utilities.LogInfo("CheckSum = "+CheckSum);

                        newURL = AppSettings.getURL() + AppSettings.getSDIR() + "acct=" + AppSettings.getAcctID() + "&dev=" + "test01" + "&gprmc=$GPRMC,"+time+",A,3128.7540,N,14257.6714,W,000.0,000.0,"+date+",,*"+CheckSum;
                        new SendDataHTTP().execute("");
                        break;
                    case 2:
                        // Uses different fixed coordinates and a nonzero speed and course. The
                        // checksum is still computed over exactly the text placed in the payload.
                        CheckSum = String.format("%02X", calcChecksum("$GPRMC,"+time+",A,3709.0642,N,14207.8315,W,0.094824,108.52,"+date+",,*", false));
                        Utilities.LogInfo("CheckSum = "+CheckSum);
                        // The UDP payload is slash-separated (account, "test01", then the
                        // sentence) and carries no host or server directory.
                        newURL = AppSettings.getAcctID() + "/" + "test01" + "/$GPRMC,"+time+",A,3709.0642,N,14207.8315,W,0.094824,108.52,"+date+",,*"+CheckSum;
                        new SendDataUDP().execute("");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void GetPreferences(){
        // Runs first, so that the account and device IDs set below override whatever it loaded.
        Utilities.PopulateAppSettings(getBaseContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String devIDString = prefs.getString("device_id", "test01");
        String acctIDString = prefs.getString("account_id", "");
        String serverDir = prefs.getString("server_dir", "");

        AppSettings.setAcctID(acctIDString.trim());
        AppSettings.setDevID(devIDString.trim());

        TextView thostname = (TextView) findViewById(R.id.thostname);
        TextView tcommode = (TextView) findViewById(R.id.tcommode);
        TextView taid = (TextView) findViewById(R.id.taid);
        TextView tvid = (TextView) findViewById(R.id.tvid);

        taid.setText("Account ID: "+AppSettings.getAcctID());
        tvid.setText("Vehicle ID: "+AppSettings.getDevID());

        String urlString = prefs.getString("web_logging", "");
        String mode = prefs.getString("comm_mode", "1");
        int mode_int = Integer.parseInt(mode);

        // When the preference is six characters or shorter, the URL is set to null and the button
        // stays disabled.
        if ( urlString != null && urlString.length()> 6 ) {

            switch(mode_int){
                case 1:
                    if (urlString.trim().toLowerCase().startsWith("http")) {
                        AppSettings.setURL(urlString.trim().toLowerCase());
                    } else {
                        AppSettings.setURL("http://"+urlString.trim());
                    }
                    tcommode.setText("HTTP");
                    break;
                case 2:
                    // UDP mode stores the entry lowercased. It may still carry ":port", which is
                    // split off below.
                    AppSettings.setURL(urlString.trim().toLowerCase());
                    tcommode.setText("UDP");
                    break;
                default:
                    break;
            }
            // The enclosing check counts surrounding spaces, so a URL shorter than 7 characters
            // once trimmed throws here. The first 7 characters are dropped whatever they are.
            String tempURL = urlString.trim().substring(7);  // strip off http://
            // The colon test ignores the first seven characters, and a URL ending in "com" always
            // takes the default-port branch.
            if (!urlString.trim().endsWith("com") & tempURL.contains(":")){   // check for an explicit port

                switch(mode_int){
                    case 1:
                        thostname.setText(AppSettings.getURL());
                        break;
                    case 2:
                        // The URL is split at its first colon. For example, "tracker.myhost:4000"
                        // gives the host "tracker.myhost" and UDP port 4000. A non-numeric port
                        // makes parseInt throw.
                        int cPos = AppSettings.getURL().indexOf(":");
                        String hostName = AppSettings.getURL().substring(0,cPos);
                        String portText = AppSettings.getURL().substring(cPos+1);
                        AppSettings.setUDP(Integer.parseInt(portText));
                        AppSettings.setURL(hostName.trim());
                        thostname.setText(AppSettings.getURL()+ " "+AppSettings.getUDP());
                        break;
                    default:
                        break;
                }
            }else {
                switch(mode_int){
                    case 1:
                        AppSettings.setURL(AppSettings.getURL() + ":8080");
                        thostname.setText(AppSettings.getURL());
                        break;
                    case 2:
                        // UDP falls back to port 31200 and keeps the URL as entered.
                        AppSettings.setUDP(31200);
                        thostname.setText(AppSettings.getURL()+ " 31200");
                        break;
                    default:
                        break;
                }
            }
            // The default directory ends in "?" so that the click handler can append the query
            // parameters directly.
            if (serverDir != null && serverDir.length()>0) AppSettings.sdir = serverDir.trim();
             else AppSettings.sdir = "/gprmc/Data?";
        } else { AppSettings.setURL(null); }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    public static int calcChecksum(String sentence, boolean includeAll){
        // The result is the XOR of every byte after a leading '$' and before '*', CR or LF. For
        // example, "$AB*" gives 0x41 ^ 0x42 = 0x03, which is formatted as "03". An empty string
        // gives 0.
        byte[] bytes = sentence.getBytes();
        if(bytes != null){
            int cksum = 0;
            int start = 0;
            // When includeAll is true, the '$', the '*' and everything after it are included, and
            // only CR or LF stops the loop.
            if(!includeAll && bytes.length > 0 && bytes[0]=='$') start++;
            for(int i = start; i< bytes.length; i++){
                if(!includeAll && bytes[i]=='*') break;
                else if(bytes[i]=='\r') break;
                else if(bytes[i]=='\n') break;
                // Java bytes are signed, so the mask keeps the sum in 0..255 for non-ASCII input.
                cksum = (cksum ^ bytes[i]) & 0xff;
            }
            return cksum;
        }
        return -1;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    private class SendDataHTTP extends AsyncTask<String, Void, String> {
        int serverStatusCode;
        String serverResponsePhrase;
        String responseText;

        protected String doInBackground(String... args) {
            HttpParams httpParameters = new BasicHttpParams();
            // Connecting may take up to 7 seconds, and each read may then wait up to 5 seconds for
            // data.
            int timeoutConnection = 7000;
               HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 5000;
               HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            // All data travels in the query string of newURL. The body is a single empty
            // name/value pair, which form-encodes as "=".
            HttpPost httppost = new HttpPost(newURL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("", ""));

            try {
                Utilities.LogInfo("Test [TX HTTP] "+newURL);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);

                InputStream inputStream = response.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                // Starts at 8 bytes and grows as the body is copied one byte at a time. The String
                // is then decoded with the platform default charset.
                ByteArrayBuffer baf = new ByteArrayBuffer(8);
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                responseText = new String(baf.toByteArray());

                Utilities.LogInfo("Test [RX HTTP] "+responseText);
                // Stored, but only responseText reaches the toast.
                serverResponsePhrase = response.getStatusLine().getReasonPhrase();
                serverStatusCode = response.getStatusLine().getStatusCode();

            } catch (Exception e) {
                e.printStackTrace();
                Utilities.LogInfo("Exception while trying to connect to server = "+e);
                // shown in the toast, so that a failed request does not read as "null"
                responseText = e.toString();
            } finally {
                // Runs on success or failure, so the client's connections are released either way.
                httpclient.getConnectionManager().shutdown();
            }
            // Results travel through the fields rather than the return value.
            return null;
        }

        protected void onPostExecute(String result){
            // Runs on the main thread after doInBackground, so it sees responseText either from
            // the body or from the exception.
            Toast.makeText(GpsTestActivity.this, "Test [RX HTTP] "+responseText, Toast.LENGTH_LONG).show();
            button.setChecked(false);
            }

        @Override
        protected void onPreExecute() {
              // Runs on the main thread before the background work starts.
              Toast.makeText(GpsTestActivity.this, "Test [TX HTTP] "+newURL, Toast.LENGTH_LONG).show();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class SendDataUDP extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            DatagramSocket clientSocket = null;
            try {
                clientSocket = new DatagramSocket();
            } catch (SocketException e2) {
                e2.printStackTrace();
            }
            InetAddress IPAddress = null;
            try {
                IPAddress = InetAddress.getByName(AppSettings.getURL());
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                // nothing can be sent without an address; the toast shows why
                udpReply = e1.toString();
                clientSocket.close();
                return null;
            }
            // Replies longer than 1024 bytes are cut to fit this buffer.
            byte[] receiveData = new byte[1024];

            byte[] sendData = newURL.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, AppSettings.getUDP());

            try {
                // SO_TIMEOUT affects only receive, so the 500 ms set below is the wait that
                // applies to the reply.
                clientSocket.setSoTimeout(3500);
                clientSocket.send(sendPacket);
                Utilities.LogInfo("Test [TX UDP] "+newURL.trim());

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            try {
                clientSocket.setSoTimeout(500);
                clientSocket.receive(receivePacket);
            } catch (IOException e1) {
                e1.printStackTrace();
                Utilities.LogInfo("IOException "+e1);
            }
            // The whole buffer is decoded rather than getLength() bytes. If nothing arrived, it is
            // 1024 NUL characters, which trim() removes because they fall at or below a space.
            udpReply = new String(receivePacket.getData());
            Utilities.LogInfo("Test [RX UDP] "+udpReply.trim());
            clientSocket.close();
            return null;
        }

        protected void onPostExecute(String result){
            // trim() removes the NUL padding left by a short reply or by no reply at all.
            Toast.makeText(GpsTestActivity.this,
                    "Test [RX UDP] No feedback expected for UDP Mode " + udpReply.trim(), Toast.LENGTH_LONG).show();
            button.setChecked(false);
        }

        @Override
        protected void onPreExecute() {
              // Shows the outgoing payload before the datagram is sent.
              Toast.makeText(GpsTestActivity.this, "Test [TX UDP] "+newURL, Toast.LENGTH_LONG).show();
        }
    }
}
