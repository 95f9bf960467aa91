package pl.pridatro.terminal;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (README): the app in Robolectric against the dispatch stand-in answering from
 * stubs/server/replies-start.txt. It logs in with the numpad, lets Service_msg poll for a while,
 * then prints what the main screen shows and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunTerminal {
    @Test
    public void run() throws Exception {
        String replies = new String(Files.readAllBytes(Paths.get("stubs/server/replies-start.txt")), StandardCharsets.UTF_8);
        try (TerminalHost host = new TerminalHost(replies)) {
            MainActivity main = host.start();
            host.gpsFix(50.0646501, 19.9449799, 8);
            host.login("1234");
            host.startPolling();
            host.waitFor(() -> host.server.requests().size() >= 6, 30000);
            host.gpsFix(50.0646501, 19.9449799, 8);
            host.idle();

            StringBuilder out = new StringBuilder("\n==== main screen ====\n");
            for (int i = 1; i <= 9; i++) {
                out.append("button ").append(i).append(": ").append(host.menuButton(i).getText()).append('\n');
            }
            out.append("status strip: ").append(((TextView) main.findViewById(R.id.textViewStatusTitle)).getText())
                    .append(" | ").append(((TextView) main.findViewById(R.id.textViewPostojTitle)).getText()).append('\n');
            out.append("GPS line: ").append(((TextView) main.findViewById(R.id.gps_textView)).getText()).append('\n');
            out.append("==== the stand-in received ====\n").append(host.server.logText());
            System.out.println(out);
        }
    }
}
