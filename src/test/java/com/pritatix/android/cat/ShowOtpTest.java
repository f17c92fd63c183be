/*
 * Runs ShowOTP under Robolectric against a real HTTP answer on localhost port 8765. One test
 * stores a key, then checks the label and that the shown code is a six-digit code the key itself
 * yields for the screen's clock. The other answers with a Date header an hour ahead, then checks
 * that ShowOTP stores the difference in TimeOffset and that OtpKey.currentTimeSeconds adds it.
 */
package com.pritatix.android.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OtpKey;
import com.prirelix.android.token.TimeOffset;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowOtpTest {
    /**
     * Only the first test sets this; the second binds the port itself.
     */
    Process server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            StubServer.stop(server);
        }
    }

    @Test
    public void showsTheLabelAndTheCurrentCodeOfTheStoredKey() throws Exception {
        // The stub server answers ShowOTP's time request, which starts in onCreate.
        server = StubServer.start();
        OtpConfig.loadFromResources(RuntimeEnvironment.getApplication());
        KeyStore store = new KeyStore(RuntimeEnvironment.getApplication(), new DbErrorHandler(RuntimeEnvironment.getApplication()));
        // The label must show the name 7001, and this becomes the store's latest key.
        store.insertKey(OtpConfig.getInstance(), "7001", new byte[] { 9, 8, 7, 6, 5, 4, 3, 2 });

        ShowOTP screen = Robolectric.buildActivity(ShowOTP.class).setup().get();
        // One second lets the server answer and the once-a-second refresher draw.
        RunApp.settle(1000);

        assertEquals("7001", ((TextView) screen.findViewById(R.id.otp_label)).getText().toString());
        String shown = ((TextView) screen.findViewById(R.id.otp_code)).getText().toString();
        OtpKey key = store.getLatestKey(OtpConfig.getInstance());
        long now = OtpKey.currentTimeSeconds(screen);
        assertTrue(shown.matches("\\d{6}"));
        // The shown code may be up to about two seconds old. A code drawn at second 1019 and
        // checked at 1020 belongs to the slice that just ended, so the now - 2 candidate matches
        // it.
        assertTrue(Arrays.asList(key.generateOtp(null, now - 2, null), key.generateOtp(null, now, null)).contains(shown));
    }

    @Test
    public void serverTimeDifferenceIsStoredAndMovesTheClock() throws Exception {
        // A backlog of 1 is enough for ShowOTP's single request; the try block closes the socket
        // when the test ends.
        try (ServerSocket socket = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress())) {
            // A server whose clock is an hour ahead: its Date header is all that ServerTimeTask reads.
            Thread answer = new Thread(() -> {
                try (Socket client = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads header lines up to the blank line that ends them, so the reply is sent
                    // only after the whole request.
                    while (!request.readLine().isEmpty()) { }
                    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    http.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // An hour ahead, formatted as an RFC 1123 date in GMT, the form
                    // AppUpdateUtils.parseDate reads.
                    String date = http.format(new Date(System.currentTimeMillis() + 3600 * 1000L));
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\n\r\n").getBytes("US-ASCII"));
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();

            ShowOTP screen = Robolectric.buildActivity(ShowOTP.class).setup().get();
            // Polls in 100 ms steps until the offset is nonzero or five seconds pass; no key is
            // stored, so meanwhile the screen draws nothing.
            for (int waited = 0; TimeOffset.getOffsetSeconds(screen) == 0 && waited < 5000; waited += 100) {
                RunApp.settle(100);
            }
            int offset = TimeOffset.getOffsetSeconds(screen);
            // The Date header has whole seconds and the reply takes time, so two seconds of slack
            // are allowed: 3599 or 3601 pass.
            assertTrue("offset " + offset, Math.abs(offset - 3600) <= 2);
            // The last argument is the allowed difference, one second.
            assertEquals(System.currentTimeMillis() / 1000 + offset, OtpKey.currentTimeSeconds(screen), 1);
        }
    }
}
