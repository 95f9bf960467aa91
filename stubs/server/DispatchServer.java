/*
 * Stand-in for the dispatch server that pl.pridatro.terminal.TerminalLink talks to, which can't be had
 * here. It listens on 127.0.0.1 only, reads one NCSP request per connection (49-byte header, body of
 * code|len|value fields, windows-1250, no encryption), writes one log line per request, and answers with
 * one reply packet in one write. It knows nothing of orders or drivers: what it answers to each request
 * code comes only from the reply file the tester gives it; a code with no entry gets "60|0|".
 *
 * Start:  java stubs/server/DispatchServer.java <port> <reply-file> <log-file>
 *
 * Reply file: one reply per line, "<request code> <field>=<value> ...", e.g.
 *     1    60=0 64=2 62="SESJA001"
 *     1999 60=0 64=2
 *     1999 60=0 64=2 80=2 61="Nowe zlecenie: Dworcowa 1" 83=123
 *     36   60=0 67=["Dworzec","D1","uwagi"] 81=[7]
 * A value is a number, a "quoted text" (escapes \" \\ \n \t), a bare word, @file (the text of a file next
 * to the reply file) or a [list] of these separated by commas. Each field is written in the wire kind its
 * code has in TerminalLink.parseResponses (number, text, number list, text list); fields of other codes
 * are left out, since they would stop the client's scan. Lines for the same code are used in turn and the
 * last one repeats. '#' starts a comment. The file is read again whenever it changes, and the turns then
 * start over.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.time.LocalTime;
import java.util.*;

public class DispatchServer {
    static final Charset CP = Charset.forName("windows-1250");
    static final Set<Integer> NUMBERS = codes("60 64 65 66 70 73 74 75 76 78 79 80 83 90-94 96-101 110-119 130 131 300-305");
    static final Set<Integer> TEXTS = codes("61 62 63 68 69 72 77 89 95 102 120-129 140-159");
    static final Set<Integer> NUMBER_LISTS = codes("81 306 310 311");
    static final Set<Integer> TEXT_LISTS = codes("67 71 88 320");

    static Path replyFile;
    static PrintWriter log;
    static long stamp = -1;
    static Map<Integer, List<String>> replies = new HashMap<>();
    static Map<Integer, Integer> turns = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java DispatchServer.java <port> <reply-file> <log-file>");
            System.exit(2);
        }
        replyFile = Paths.get(args[1]);
        log = new PrintWriter(new OutputStreamWriter(new FileOutputStream(args[2], true), "UTF-8"), true);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + server.getLocalPort() + ", replies from " + replyFile);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static Set<Integer> codes(String spec) {
        Set<Integer> set = new HashSet<>();
        for (String part : spec.split(" ")) {
            String[] r = part.split("-");
            for (int c = Integer.parseInt(r[0]); c <= Integer.parseInt(r[r.length - 1]); c++) set.add(c);
        }
        return set;
    }

    static synchronized void log(String line) {
        line = LocalTime.now() + " " + line;
        log.println(line);
        System.out.println(line);
    }

    static void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] head = new byte[49];
            in.readFully(head);
            String h = new String(head, CP);
            if (!h.startsWith("NCSP") || h.charAt(10) != 'T') {
                log("not an NCSP request: " + h);
                return;
            }
            byte[] body = new byte[Integer.parseInt(h.substring(4, 10), 16) - 49];
            in.readFully(body);
            int code = Integer.parseInt(h.substring(37, 41), 16);
            StringBuilder line = new StringBuilder("request " + code + " title=\"" + h.substring(21, 29).trim()
                    + "\" taxi=" + Long.parseLong(h.substring(29, 37), 16) + " lic=" + Long.parseLong(h.substring(41, 49), 16) + ":");
            String b = new String(body, CP);
            for (int i = 0; i < b.length(); ) {
                int p1 = b.indexOf('|', i), p2 = b.indexOf('|', p1 + 1);
                if (p1 < 0 || p2 < 0) break;
                int end = Math.min(b.length(), p2 + 1 + Integer.parseInt(b.substring(p1 + 1, p2)));
                line.append(' ').append(b, i, p1).append("=\"").append(b.substring(p2 + 1, end).replace("\n", "\\n")).append('"');
                i = end;
            }
            String reply = reply(code);
            log(line + "  ->  " + reply.replace("\n", "\\n"));
            byte[] r = reply.getBytes(CP);
            byte[] packet = new byte[49 + r.length];
            System.arraycopy(String.format("NCSP%06xS", packet.length).getBytes(CP), 0, packet, 0, 11);
            System.arraycopy(head, 11, packet, 11, 38);
            System.arraycopy(r, 0, packet, 49, r.length);
            OutputStream out = sock.getOutputStream();
            out.write(packet);
            out.flush();
            sock.shutdownOutput();
            while (in.read() >= 0) { }
        } catch (IOException | RuntimeException e) {
            log("connection error: " + e);
        }
    }

    /** The body for one request: the next reply line for its code, or "60|0|". */
    static synchronized String reply(int code) throws IOException {
        long now = Files.exists(replyFile) ? Files.getLastModifiedTime(replyFile).toMillis() ^ Files.size(replyFile) : 0;
        if (now != stamp) {
            stamp = now;
            replies.clear();
            turns.clear();
            List<String> lines = Files.exists(replyFile) ? Files.readAllLines(replyFile, Charset.forName("UTF-8")) : List.of();
            for (String l : lines) {
                try {
                    l = l.trim();
                    if (l.isEmpty() || l.startsWith("#")) continue;
                    String[] first = l.split("\\s+", 2);
                    replies.computeIfAbsent(Integer.parseInt(first[0]), k -> new ArrayList<>()).add(body(first.length > 1 ? first[1] : ""));
                } catch (RuntimeException e) {
                    log("reply file: bad line \"" + l + "\": " + e.getMessage());
                }
            }
            log("reply file read: " + replies.size() + " request codes");
        }
        List<String> list = replies.get(code);
        if (list == null) return "60|0|";
        int t = turns.merge(code, 1, Integer::sum) - 1;
        return list.get(Math.min(t, list.size() - 1));
    }

    /** Turns "60=0 61="text" 81=[1,2]" into wire fields, each in its code's kind. */
    static String body(String spec) {
        StringBuilder out = new StringBuilder();
        int[] pos = {0};
        while (true) {
            while (pos[0] < spec.length() && Character.isWhitespace(spec.charAt(pos[0]))) pos[0]++;
            if (pos[0] >= spec.length()) return out.toString();
            int eq = spec.indexOf('=', pos[0]);
            int code = Integer.parseInt(spec.substring(pos[0], eq).trim());
            pos[0] = eq + 1;
            List<String> values = new ArrayList<>();
            boolean list = pos[0] < spec.length() && spec.charAt(pos[0]) == '[';
            if (list) {
                pos[0]++;
                while (pos[0] < spec.length() && spec.charAt(pos[0]) != ']') {
                    if (spec.charAt(pos[0]) == ',' || Character.isWhitespace(spec.charAt(pos[0]))) pos[0]++;
                    else values.add(value(spec, pos, ",]"));
                }
                pos[0]++;
            } else {
                values.add(value(spec, pos, ""));
            }
            if (NUMBERS.contains(code)) {
                out.append(code).append('|').append(Integer.parseInt(values.get(0))).append('|');
            } else if (TEXTS.contains(code)) {
                out.append(code).append('|').append(values.get(0).length()).append('|').append(values.get(0));
            } else if (NUMBER_LISTS.contains(code)) {
                out.append(code).append('|').append(values.size()).append('|');
                for (String v : values) out.append(Integer.parseInt(v)).append('|');
            } else if (TEXT_LISTS.contains(code)) {
                out.append(code).append('|').append(values.size()).append('|');
                for (String v : values) out.append(v.length()).append('|').append(v);
            } else {
                log("reply file: field " + code + " is no code the client reads; left out");
            }
        }
    }

    /** One value at pos: "quoted", @file, or a bare word ending at whitespace or one of stops. */
    static String value(String spec, int[] pos, String stops) {
        StringBuilder v = new StringBuilder();
        int i = pos[0];
        if (i < spec.length() && spec.charAt(i) == '"') {
            for (i++; i < spec.length() && spec.charAt(i) != '"'; i++) {
                char c = spec.charAt(i);
                if (c == '\\' && i + 1 < spec.length()) {
                    c = spec.charAt(++i);
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                }
                v.append(c);
            }
            pos[0] = i + 1;
            return v.toString();
        }
        while (i < spec.length() && !Character.isWhitespace(spec.charAt(i)) && stops.indexOf(spec.charAt(i)) < 0) {
            v.append(spec.charAt(i++));
        }
        pos[0] = i;
        if (v.length() > 1 && v.charAt(0) == '@') {
            Path p = replyFile.toAbsolutePath().getParent().resolve(v.substring(1));
            try {
                return new String(Files.readAllBytes(p), "UTF-8");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return v.toString();
    }
}
