package pl.pridatro.terminal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the dispatch-server stand-in (stubs/server) as its README command does, with a reply file
 * the test writes, and reads back the requests it logged.
 */
class StandIn implements AutoCloseable {
    // the port the native stand-in gives the app: PRIDATRO_PORT, else 9500
    static final int PORT = System.getenv("PRIDATRO_PORT") != null ? Integer.parseInt(System.getenv("PRIDATRO_PORT")) : 9500;

    private final Path dir;
    private final Path replies;
    private final Path log;
    private final Process process;

    StandIn(String replyText) throws Exception {
        dir = Files.createTempDirectory("standin");
        replies = dir.resolve("replies.txt");
        log = dir.resolve("server.log");
        Files.write(replies, replyText.getBytes(StandardCharsets.UTF_8));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/DispatchServer.java", Integer.toString(PORT),
                replies.toString(), log.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("stdout.txt").toFile()).start();
        if (!await("listening", 30000)) throw new IllegalStateException("stand-in did not start: " + logText());
    }

    /** Replaces the reply file; the stand-in reads it again and starts its turns over. */
    void replies(String replyText) throws Exception {
        Thread.sleep(20);
        Files.write(replies, replyText.getBytes(StandardCharsets.UTF_8));
    }

    /** The logged request lines, one per request. */
    List<String> requests() {
        List<String> out = new ArrayList<>();
        for (String line : logText().split("\n")) {
            if (line.contains(" title=")) out.add(line);
        }
        return out;
    }

    String logText() {
        try {
            return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    boolean await(String fragment, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (logText().contains(fragment)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
