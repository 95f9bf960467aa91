package pl.pridatro.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.data.Constants;
import app.data.OrderRecord;

/** The rules of the server link the background jobs rest on, through ServerConnection as Service_msg and OrderSendTask call it. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /** One status poll, as Service_msg's timer runs it. */
    static void poll(TerminalHost host) {
        // A fresh ServerConnection sends the update, and host.idle lets queued work run so the
        // caller reads the strip only after the reply has been applied.
        new ServerConnection().sendStatusUpdate();
        host.idle();
    }

    @Test
    public void breakAndEndOfWorkFlagsShowOnTheStrip() throws Exception {
        // 34 = break (0x20) + free to a region (0x2); 268435458 = end of work (0x10000000) + 0x2
        try (TerminalHost host = new TerminalHost("1 60=0 64=2\n1999 60=0 64=34\n1999 60=0 64=268435458\n")) {
            // Start and login use the first script line, and the two polls take the two 1999 lines
            // in order.
            host.start();
            host.login("1234");
            poll(host);
            assertEquals("Przerwa, wolny do rejonu", host.strip());
            poll(host);
            assertEquals("Koniec pracy", host.strip());
            // logged out: no more polls
            int requests = host.server.requests().size();
            poll(host);
            assertEquals(requests, host.server.requests().size());
        }
    }

    @Test
    public void replyOlderThanTheLastAcceptedIsDropped() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=2\n1999 60=0 64=2 113=500\n1999 60=0 64=34 113=499\n"
                + "1999 60=0 64=34 113=501\n1999 60=0 64=1 113=400\n")) {
            host.start();
            host.login("1234");
            poll(host);
            poll(host);
            // Two polls in, the strip still shows 64=2 from id 500, so the 499 reply carrying
            // 64=34 was ignored. The 501 reply on the next poll is then taken.
            assertEquals("Wolny do rejonu", host.strip());
            poll(host);
            assertEquals("Przerwa, wolny do rejonu", host.strip());
            // after ten minutes any id is taken again
            ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
            // Eleven minutes on the Robolectric clock pass the ten-minute window, so id 400, lower
            // than 501, still sets the strip to "Na postoju".
            poll(host);
            assertEquals("Na postoju", host.strip());
        }
    }

    @Test
    public void replyWithoutSixtyAppliesOnlyTheStatus() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=2\n1999 64=34 80=1 61=\"Wiadomość\" 83=7\n"
                + "1999 60=0 64=2 80=1 61=\"Wiadomość\" 83=7\n")) {
            host.start();
            host.login("1234");
            poll(host);
            assertEquals("Przerwa, wolny do rejonu", host.strip());
            // The status of the reply without field 60 was applied, but its message fields 80, 61
            // and 83 started no question dialog.
            assertNull(host.started(CDialogPytanieWiadomosc.class));
            poll(host);
            // The same message fields with 60=0 present do start the dialog, so field 60 is what
            // lets them act.
            assertNotNull(host.started(CDialogPytanieWiadomosc.class));
        }
    }

    @Test
    public void replyShorterThanItsHeaderSaysIsAFailure() throws Exception {
        try (TerminalHost host = new TerminalHost("1 60=0 64=2\n")) {
            host.start();
            host.login("1234");
            host.server.close();
            try (ServerSocket raw = new ServerSocket()) {
                raw.setReuseAddress(true);
                // Bind is retried every 100 ms while the port is still busy, and the error is
                // rethrown after a little over 100 tries, about ten seconds.
                for (int i = 0; !raw.isBound(); i++) {
                    try {
                        raw.bind(new InetSocketAddress("127.0.0.1", StandIn.PORT));
                    } catch (IOException busy) {
                        if (i > 100) throw busy;
                        Thread.sleep(100);
                    }
                }
                Thread server = new Thread(() -> {
                    try (Socket s = raw.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        // The request header is 49 bytes. Characters 4 to 9 hold the total length
                        // in hex, so the body still to read is that length minus 49, and it is
                        // read and dropped.
                        byte[] head = new byte[49];
                        in.readFully(head);
                        in.readFully(new byte[Integer.parseInt(new String(head, 4, 6, StandardCharsets.US_ASCII), 16) - 49]);
                        // the header promises 96 bytes, 54 come
                        s.getOutputStream().write(("NCSP000060S" + new String(head, 11, 38, StandardCharsets.US_ASCII) + "60|0|")
                                .getBytes(StandardCharsets.US_ASCII));
                        InputStream rest = s.getInputStream();
                        // Reading to the end of the stream keeps the connection open until the
                        // client hangs up.
                        while (rest.read() >= 0) { }
                    } catch (IOException ignored) {
                    }
                });
                server.start();
                OrderRecord record = new ServerConnection().sendSimpleCommand(Constants.workBreak);
                // join waits up to five seconds for the raw server thread to finish after the
                // client closes.
                server.join(5000);
                assertFalse(record.isSuccess());
                // Besides the failed record, the short reply starts an activity whose "display"
                // extra carries the connection-lost text.
                Intent error = shadowOf(host.app).getNextStartedActivity();
                assertEquals("Brak połączenia.\nSpróbuj ponownie.", error.getStringExtra("display"));
            }
        }
    }
}
