// Stand-in for the tracking server's receiving end, which cannot be had on these machines: it takes
// the $GPRMC fixes that the app's test screen sends, over HTTP and UDP on loopback, checks and
// decodes them, and prints each one it accepts or rejects. JDK only.
// Start: java stubs/TrackServer.java <http-port> <udp-port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TrackServer {

    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
        http.createContext("/", TrackServer::handleHttp);
        http.start();
        DatagramSocket udp = new DatagramSocket(Integer.parseInt(args[1]), loopback);
        System.out.println("Listening: HTTP " + args[0] + ", UDP " + args[1] + " on " + loopback.getHostAddress());
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            // acct/dev/$GPRMC...*cs; no reply is sent
            String[] parts = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().split("/", 3);
            try {
                if (parts.length < 3) throw new IllegalArgumentException("expected acct/dev/sentence");
                System.out.println("UDP accepted: " + event(parts[0], parts[1], parts[2]));
            } catch (IllegalArgumentException e) {
                System.out.println("UDP rejected: " + e.getMessage());
            }
        }
    }

    private static void handleHttp(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String reply;
        try {
            for (String field : new String[] {"acct", "dev", "gprmc"}) {
                if (query.get(field) == null || query.get(field).isEmpty()) throw new IllegalArgumentException("missing " + field);
            }
            reply = event(query.get("acct"), query.get("dev"), query.get("gprmc"));
            System.out.println("HTTP accepted: " + reply);
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = e.getMessage();
            System.out.println("HTTP rejected: " + reply);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Checks and decodes one $GPRMC sentence; throws IllegalArgumentException with the reason. */
    static String event(String acct, String dev, String sentence) {
        int star = sentence.indexOf('*');
        if (!sentence.startsWith("$GPRMC,") || star < 0) throw new IllegalArgumentException("not a $GPRMC sentence: " + sentence);
        int sum = 0;
        for (char c : sentence.substring(1, star).toCharArray()) sum ^= c;
        int given;
        try {
            given = Integer.parseInt(sentence.substring(star + 1).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("unreadable checksum: " + sentence.substring(star + 1));
        }
        if (given != sum) throw new IllegalArgumentException(String.format("bad checksum: %X, expected %02X", given, sum));
        String[] f = sentence.substring(0, star).split(",", -1);
        try {
            String time = f[1], date = f[9];
            String when = String.format("20%s-%s-%sT%s:%s:%sZ", date.substring(4, 6), date.substring(2, 4), date.substring(0, 2),
                    time.substring(0, 2), time.substring(2, 4), time.substring(4, 6));
            return String.format("acct=%s dev=%s time=%s lat=%.5f lon=%.5f fix=%s",
                    acct, dev, when, degrees(f[3], 2, f[4], "S"), degrees(f[5], 3, f[6], "W"), "A".equals(f[2]) ? "valid" : "void");
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("unreadable sentence: " + sentence);
        }
    }

    // ddmm.mmmm (or dddmm.mmmm) and a hemisphere letter to signed decimal degrees
    private static double degrees(String value, int degreeDigits, String hemisphere, String negative) {
        double result = Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
        return hemisphere.equals(negative) ? -result : result;
    }
}
