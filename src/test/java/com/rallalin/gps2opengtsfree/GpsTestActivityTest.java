/*
 * Robolectric tests of GpsTestActivity. Each test writes the default shared preferences and builds
 * the screen, then either reads its labels or clicks the Test toggle and waits for the toggle to
 * reset. For the sends, the test makes its own localhost HttpServer or DatagramSocket, which
 * captures the fix so it can be checked against calcChecksum. The screen's reply or error is read
 * from the latest toast.
 */
package com.rallalin.gps2opengtsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsTestActivityTest {

    /**
     * A complete $GPRMC sentence whose trailing 6A is its correct checksum. It serves as the
     * reference value for calcChecksum.
     */
    private static final String NMEA_EXAMPLE = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";

    /** Starts the screen with the given settings, as key, value pairs. */
    private static GpsTestActivity start(String... settings) {
        // clear() matters when one test calls start more than once. Without it, keys from the
        // earlier call, such as device_id van7, would carry into the next screen.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear();
        for (int i = 0; i < settings.length; i += 2) editor.putString(settings[i], settings[i + 1]);
        editor.commit();
        // setup() takes the screen through create, start and resume, so its labels and Test button
        // are filled in before it is returned.
        return Robolectric.buildActivity(GpsTestActivity.class).setup().get();
    }

    private static String text(GpsTestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ToggleButton clickTest(GpsTestActivity activity) {
        ToggleButton button = activity.findViewById(R.id.TestButton);
        assertTrue(button.isEnabled());
        button.performClick();
        return button;
    }

    /** Idles the main looper until the send resets the toggle, or fails after 15 s. */
    private static void awaitReset(ToggleButton button) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Under Robolectric, work posted to the main looper waits until the looper is idled. Each
        // pass idles it so the send's result can reach the toggle, and the sleep gives other
        // threads time between passes.
        while (button.isChecked() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse("toggle not reset", button.isChecked());
    }

    /** Asserts that a sentence ends in '*' and the checksum that calcChecksum gives for it, as two uppercase hex digits. */
    private static void assertChecksummed(String sentence) {
        // The checksum is recomputed over the text up to the '*', where calcChecksum stops. %02X
        // then requires the trailer to be two uppercase digits: a sum of 0x0B must appear as 0B,
        // and 0x6A as 6A.
        int star = sentence.indexOf('*');
        assertTrue(sentence, sentence.startsWith("$GPRMC,") && star > 0);
        assertEquals(String.format("%02X", GpsTestActivity.calcChecksum(sentence.substring(0, star + 1), false)),
                sentence.substring(star + 1));
    }

    /**
     * Sleeps into the next UTC second in which the sentence, with that second's time and date put
     * into the template's two %s, has a checksum below 16 or with a hex letter in it.
     */
    private static void awaitSecondWithShortOrLetteredChecksum(String template) throws InterruptedException {
        SimpleDateFormat time = new SimpleDateFormat("HHmmss"), date = new SimpleDateFormat("ddMMyy");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        long second = System.currentTimeMillis() / 1000 + 1;
        while (true) {
            Date at = new Date(second * 1000);
            int sum = GpsTestActivity.calcChecksum(String.format(template, time.format(at), date.format(at)), false);
            // For sums up to 0xFF, toHexString gives lowercase digits without padding, while %02X
            // gives two uppercase digits. They differ exactly when the sum is below 16 (0x0B: b
            // against 0B) or holds a letter (0x6A: 6a against 6A). A sum like 0x42 gives 42 both
            // ways, so the search moves on to the next second.
            if (!Integer.toHexString(sum).equals(String.format("%02X", sum))) break;
            second++;
        }
        // Wakes 20 ms into the chosen second, so a fix stamped during that second carries its time
        // and date.
        Thread.sleep(second * 1000 + 20 - System.currentTimeMillis());
    }

    @Test
    public void httpModeShowsSettingsAndPort() {
        GpsTestActivity activity = start("web_logging", "tracker.example.org", "comm_mode", "1",
                "account_id", " fleet ", "device_id", "van7");
        assertEquals("HTTP", text(activity, R.id.tcommode));
        assertEquals("http://tracker.example.org:8080", text(activity, R.id.thostname));
        assertEquals("Account ID: fleet", text(activity, R.id.taid));
        assertEquals("Vehicle ID: van7", text(activity, R.id.tvid));
        assertTrue(activity.findViewById(R.id.TestButton).isEnabled());

        // Scheme and host are lowercased and an explicit port, here 8081, is kept. With device_id
        // unset, the vehicle label falls back to test01.
        activity = start("web_logging", "HTTP://Tracker.example.org:8081", "comm_mode", "1");
        assertEquals("http://tracker.example.org:8081", text(activity, R.id.thostname));
        assertEquals("Vehicle ID: test01", text(activity, R.id.tvid));

        // a URL ending in "com" never counts as having a port of its own
        activity = start("web_logging", "http://tracker.com", "comm_mode", "1");
        assertEquals("http://tracker.com:8080", text(activity, R.id.thostname));
    }

    @Test
    public void udpModeSplitsPortOrUsesDefault() {
        // In UDP mode the host:port setting is lowercased and split, and the label shows host and
        // port separated by a space.
        GpsTestActivity activity = start("web_logging", "Tracker.example.org:5001", "comm_mode", "2", "account_id", "fleet");
        assertEquals("UDP", text(activity, R.id.tcommode));
        assertEquals("tracker.example.org 5001", text(activity, R.id.thostname));
        assertEquals("Account ID: fleet", text(activity, R.id.taid));

        activity = start("web_logging", "tracker.example.org", "comm_mode", "2");
        assertEquals("tracker.example.org 31200", text(activity, R.id.thostname));
    }

    @Test
    public void testStaysDisabledWithoutServerUrl() {
        assertFalse(start("comm_mode", "1").findViewById(R.id.TestButton).isEnabled());
        // abc.de also leaves Test disabled in HTTP mode, unlike tracker.example.org above.
        assertFalse(start("web_logging", "abc.de", "comm_mode", "1").findViewById(R.id.TestButton).isEnabled());
    }

    @Test
    public void calcChecksumFollowsNmeaRules() {
        assertEquals(0x6A, GpsTestActivity.calcChecksum(NMEA_EXAMPLE, false));
        // '$' is skipped, '*' and what follows it are left out
        assertEquals(0x6A, GpsTestActivity.calcChecksum(NMEA_EXAMPLE.substring(1, NMEA_EXAMPLE.indexOf('*')), false));
        // CR and LF end the sum, with or without includeAll
        assertEquals(0x6A, GpsTestActivity.calcChecksum("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W\rX", false));
        // Worked: 'A' ^ 'B' is 0x41 ^ 0x42 = 0x03, and the C after the LF adds nothing.
        assertEquals('A' ^ 'B', GpsTestActivity.calcChecksum("AB\nC", true));
        // includeAll counts '$', '*' and what follows the '*'
        assertEquals('$' ^ 'A' ^ '*' ^ 'B', GpsTestActivity.calcChecksum("$A*B", true));
        assertEquals(0, GpsTestActivity.calcChecksum("", false));
    }

    @Test
    public void httpTestPostsFixAndShowsReply() throws Exception {
        // The handler runs on the server's thread, so the request line is passed back through an
        // AtomicReference.
        AtomicReference<String> request = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/", exchange -> {
            // Keeps the raw, undecoded query, so the fix is compared exactly as it was sent.
            request.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
            byte[] body = "accepted fix".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            GpsTestActivity activity = start("web_logging", "http://localhost:" + server.getAddress().getPort(),
                    "comm_mode", "1", "account_id", "fleet");
            // This only steers which second the click lands in. The checks below hold for any
            // checksum, since assertChecksummed recomputes it.
            awaitSecondWithShortOrLetteredChecksum("$GPRMC,%s,A,3128.7540,N,14257.6714,W,000.0,000.0,%s,,*");
            awaitReset(clickTest(activity));
        } finally {
            // stop(0) in finally frees the port without waiting, even when a wait or assertion
            // fails first.
            server.stop(0);
        }
        // dev is test01 because device_id is unset. The fix is cut from the raw query, so its '$'
        // and commas must arrive unencoded for assertChecksummed to pass.
        String prefix = "POST /gprmc/Data?acct=fleet&dev=test01&gprmc=";
        assertTrue(request.get(), request.get().startsWith(prefix));
        assertChecksummed(request.get().substring(prefix.length()));
        assertEquals("Test [RX HTTP] accepted fix", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpTestWithUnreachableServerResetsToggle() throws Exception {
        int port;
        // Binding to port 0 and closing at once gives a port that nothing listens on, so the
        // connect should be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        awaitReset(clickTest(start("web_logging", "http://localhost:" + port, "comm_mode", "1")));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Test [RX HTTP] ") && toast.contains("Connection refused"));
    }

    @Test
    public void udpTestSendsOneDatagram() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
            // receive gives up with SocketTimeoutException after 10 s instead of blocking the
            // test.
            peer.setSoTimeout(10000);
            ToggleButton button = clickTest(start("web_logging", "localhost:" + peer.getLocalPort(),
                    "comm_mode", "2", "account_id", "fleet"));
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            peer.receive(packet);
            String datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(datagram, datagram.startsWith("fleet/test01/"));
            assertChecksummed(datagram.substring("fleet/test01/".length()));
            // Called inside try, after the datagram arrived, so the socket is still open while the
            // toggle resets.
            awaitReset(button);
        }
        assertEquals("Test [RX UDP] No feedback expected for UDP Mode ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void udpTestWithUnknownHostResetsToggle() throws Exception {
        // Names under .invalid do not resolve, so the send fails on lookup. The check needs the
        // exception's class name in the toast, not only its message.
        awaitReset(clickTest(start("web_logging", "tracker.example.invalid", "comm_mode", "2")));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Test [RX UDP] ") && toast.contains("UnknownHostException"));
    }
}
