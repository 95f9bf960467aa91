/*
 * Exchanges one request/response packet with a server over TCP and extracts typed values from the
 * reply. Commands pile up in commandBuffer as code|length|text entries, and the constructor adds a
 * position entry and a status entry. buildRequest wraps them in a 49-byte text header and stores
 * the bytes in sendBuffer. connectBest or connectTo sends that buffer and keeps the reply body in
 * responseText, which takeResponse or takeResponseFlag then parse for one code. buildRequest must
 * run before sending, since packetLength starts at 0.
 */
package pl.pridatro.terminal;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import app.data.Constants;

public class TerminalLink {
    /**
     * Wait budget for the first reply byte: connectTo polls retries*2 times at 500 ms, about
     * retries seconds in all.
     */
    private int retries = 10;
    /**
     * Values found by the last parseResponses call, cleared at the start of each parse.
     */
    List<String> responses = new ArrayList<>();
    /**
     * Concatenated entries of the form code|length|payload, with no separator after the payload;
     * buildRequest places the whole string after the header.
     */
    private String commandBuffer = "";
    /**
     * The raw reply packet including its header, released once the body has been decoded.
     */
    private byte[] payload = null;
    private byte[] sendBuffer = new byte[10240];
    /**
     * Count of sendBuffer bytes that connectTo writes to the socket.
     */
    private int packetLength;
    /**
     * Reply body after the 49-byte header, decoded as windows-1250. Each parse starts from its
     * beginning, so values can be read repeatedly and in any order.
     */
    private String responseText = "";
    /**
     * Set when parseResponses meets the requested code, even if that entry carries zero values.
     */
    boolean commandFound;

    TerminalLink() {
        retries = TerminalSettings.retryLimit;
        payload = null;
        double longitude;
        double latitude;
        double battery;
        Float speed;
        Float balance;
        // Copies every GPS field inside one locked block, so both entries describe the same fix.
        synchronized (TerminalSettings.gpsLock) {
            longitude = TerminalSettings.posLongitude;
            latitude = TerminalSettings.posLatitude;
            battery = (double) (TerminalSettings.posAccuracy / 6.0f);
            speed = TerminalSettings.posSpeedF;
            balance = TerminalSettings.posBearing;
        }
        // Entry 50 carries longitude then latitude with 7 decimals each, joined by '|'. Entry 51
        // carries the three status values, the last two cut to whole numbers by intValue().
        String position = String.format("%.7f|%.7f", longitude, latitude);
        String status = String.format("PP;%.2f;SP;%d;BE;%d",
                battery,
                speed.intValue(),
                balance.intValue());
        addCommand(50, position);
        addCommand(51, status);
    }

    /**
     * Tries up to three server addresses held by CToolsCpp and returns the first connectTo result
     * other than -2. Only -2 means the connection could not be made: -1 (interrupted) and 0 (bad
     * reply) still count as reaching a server and end the search. The index that answered is saved
     * with selectrip, so the next call starts there.
     */
    public int connectBest(boolean interruptible) {
        int result = -2;
        int addr;
        CToolsCpp tools = new CToolsCpp();
        // tools.enp gets sendBuffer once, before any attempt, and each connectTo call then writes
        // sendBuffer as it stands.
        tools.enp(this.sendBuffer, this.packetLength);
        // If address 2 contains "..", it is the only address tried, whatever index is selected.
        if (tools.getrip(2).contains("..")) {
            result = connectTo(2, interruptible);
            if (result != -2) {
                tools.selectrip(2);
            }
            return result;
        }
        int selected = tools.getselectrip();
        String host1 = tools.getrip(selected);
        if (host1.length() > 0 && (result = connectTo(selected, interruptible)) != -2) {
            tools.selectrip(selected);
            return result;
        }
        // Indices wrap over 0..2: e.g. selected 2 is followed by 0 and then by 1.
        if ((addr = selected + 1) > 2) {
            addr = 0;
        }
        String host2 = tools.getrip(addr);
        // An empty entry, or one equal to an address already tried, is skipped, so no host is
        // contacted twice.
        if (host2.length() > 0 && !host2.equals(host1) && (result = connectTo(addr, interruptible)) != -2) {
            tools.selectrip(addr);
            return result;
        }
        if ((selected = addr + 1) > 2) {
            selected = 0;
        }
        String host3 = tools.getrip(selected);
        if (host3.length() > 0 && !host3.equals(host1) && !host3.equals(host2) && (result = connectTo(selected, interruptible)) != -2) {
            tools.selectrip(selected);
        }
        // Still -2 here if every non-empty, distinct address failed to connect or none was
        // configured.
        return result;
    }

    /**
     * Sends the packet to one address and reads the reply. Returns -2 if the connection fails, -1
     * if a pending event cuts the wait short and 0 for a short, malformed or incomplete reply.
     */
    public int connectTo(int addr, boolean interruptible) {
        // size of the last chunk read; it is also the value returned
        int rc = 0;
        CToolsCpp tools = new CToolsCpp();
        Socket sock = null;

        try {
            // Any ".." in the stored address is replaced by "." before name resolution.
            InetAddress ip = InetAddress.getByName(tools.getrip(addr).replace("..", "."));
            sock = new Socket();
            // Connecting and each later blocking read time out after 10 s. A read timeout lands in
            // the IOException handler below and yields 0.
            sock.connect(new InetSocketAddress(ip, tools.getprt()), 10000);
            sock.setSoTimeout(10000);
        } catch (IOException e) {
            try {
                if (sock != null && !sock.isClosed()) {
                    sock.close();
                }
            } catch (IOException e2) {
            }
            return -2;
        }

        try {
            OutputStream out = sock.getOutputStream();
            InputStream in = sock.getInputStream();
            out.write(this.sendBuffer, 0, this.packetLength);
            out.flush();

            int waited = 0;
            // Each pass waits 500 ms, so retries 10 allows 20 polls, about 10 s. After that,
            // reading starts anyway and relies on the socket timeout.
            int limit = this.retries * 2;

            boolean interrupted = false;
            while (waited < limit) {
                if (in.available() > 0) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e3) {
                    // An interrupted sleep ends the wait and falls through to reading rather than
                    // aborting.
                    break;
                }
                // Only an interruptible call checks consumeEventCount, and a true result abandons
                // the exchange with -1.
                if (interruptible && TerminalSettings.consumeEventCount()) {
                    interrupted = true;
                    break;
                }
                waited++;
            }

            if (interrupted) {
                try {
                    sock.close();
                } catch (IOException e13) {
                }
                return -1;
            } else {
                // The reply opens with a 13-byte prefix. Bytes 0-3 must be 78,67,83,80 ("NCSP"),
                // offsets 4-9 hold six hex digits of total length, and offset 10 must be 83 ('S')
                // where requests carry 'T'.
                byte[] head = new byte[13];
                int got = 0;
                int len = 0;
                // Reads until the full prefix has arrived or the stream ends.
                while (got < 13) {
                    int n = in.read(head, got, 13 - got);
                    if (n < 0) {
                        break;
                    }
                    got += n;
                }
                if (got >= 13) {
                    if (head[0] == 78 && head[1] == 67 && head[2] == 83 && head[3] == 80 && head[10] == 83) {
                        String hex;
                        try {
                            // E.g. length digits "0000c8" parse in base 16 to 200, while non-hex
                            // text leaves len at 0.
                            hex = new String(head, 4, 6, "windows-1250");
                        } catch (UnsupportedEncodingException e4) {
                            hex = "";
                        }
                        Scanner scanner = new Scanner(hex);
                        try {
                            len = scanner.nextInt(16);
                        } catch (NoSuchElementException e14) {
                            len = 0;
                        }
                        scanner.close();
                    } else {
                        len = 0;
                        // A prefix with the wrong marker bytes zeroes got, so the check below
                        // rejects the reply.
                        got = 0;
                    }
                } else {
                    len = 0;
                }

                // The declared length includes the 49-byte header, so anything below 49 cannot
                // hold a body.
                if (got < 13 || len < 49) {
                    try {
                        if (!sock.isClosed()) {
                            sock.close();
                        }
                    } catch (IOException e5) {
                    }
                    return 0;
                } else {
                    // payload holds the whole declared packet with the header first, and the loop
                    // below fills it from offset got.
                    this.payload = new byte[len];
                    System.arraycopy(head, 0, this.payload, 0, 13);
                    int remaining = len - got;

                    Log.v("CLink", "len_declared: " + len);
                    rc = got;
                    int idle = 0;
                    // Reads whatever is available into the rest of payload. It stops when
                    // remaining reaches 0, the stream ends, the thread is interrupted, or 50
                    // consecutive 200 ms waits (about 10 s) pass with no data.
                    while (true) {
                        if (in.available() > 0) {
                            // Each read asks for at most remaining bytes, so a normal read never
                            // fills past len.
                            rc = in.read(this.payload, got, remaining);
                            got += rc;
                            remaining -= rc;
                            Log.v("CLink", "paczka: " + rc + "      wczytane: " + got);
                            idle = 0;
                        } else {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e6) {
                                break;
                            }
                            idle++;
                            Log.i("CLink", "oczekiwanie: " + idle);
                        }
                        if (remaining <= 0 || rc == -1 || idle >= 50) {
                            break;
                        }
                    }
                    Log.v("CLink", "wczytane total: " + got);
                    try {
                        if (!sock.isClosed()) {
                            sock.close();
                        }
                    } catch (IOException e7) {
                    }
                    // A packet that is still short after the loop is dropped with 0.
                    if (remaining > 0) {
                        return 0;
                    }
                    // tools.dep gets the full packet and its length before the body is decoded.
                    tools.dep(this.payload, len);
                    try {
                        // The body starts after the 49-byte header; e.g. len 200 yields 151 bytes
                        // of text.
                        this.responseText = new String(this.payload, 49, len - 49, "windows-1250");
                        this.payload = null;
                    } catch (UnsupportedEncodingException e8) {
                        this.responseText = "";
                    }
                }
            }
        } catch (UnknownHostException e9) {
            Log.v("CLink", "UnknownHostException --------------");
            try {
                if (!sock.isClosed()) {
                    sock.close();
                }
            } catch (IOException e10) {
            }
        } catch (IOException e11) {
            Log.v("CLink", "IOException --------------");
            rc = 0;
            try {
                if (!sock.isClosed()) {
                    sock.close();
                }
            } catch (IOException e12) {
            }
        }

        // Reached only after a completed read or a caught exception; the early returns above leave
        // the event count as it was.
        TerminalSettings.clearEventCount();
        return rc;
    }
        
        /**
         * Drops everything up to and including the next '|'. If no '|' is left, it empties the
         * builder, which ends the parseResponses loop.
         */
        void skipField ( StringBuilder s)
        {
            int i = s.indexOf("|");
            if (i >= 0) {
                s.delete(0, i + 1);
            } else {
                s.setLength(0);
            }
        }

        /**
         * Parses the leading run of decimal digits without consuming it, so callers follow with
         * skipField or delete. E.g. "64|12|" gives 64, and text that does not start with a digit
         * gives 0. A digit run too long for int makes Integer.parseInt throw
         * NumberFormatException.
         */
        int readNumber ( StringBuilder s)
        {
            int i = 0;
            int n = 0;
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
                i++;
                n++;
            }
            if (n > 0) {
                return Integer.parseInt(s.substring(0, n));
            }
            return 0;
        }

        /**
         * Wraps commandBuffer in a 49-character header. In order: "NCSP", six hex digits of total
         * length, "T", two hex digits of the protocol type code, two four-digit zero fields, an
         * 8-character title, eight hex digits of regionSize, four of encodingMode and eight of
         * minTimeFlag.
         */
        public void buildRequest ( int encodingMode){
            String cmds = this.commandBuffer;
            String title = "";
            // Mode 1 puts the app title in the title field, and any other mode puts the session id
            // there. %8s pads shorter values with leading spaces to 8 characters.
            if (encodingMode == 1) {
                Object[] titleArgs = new Object[1];
                titleArgs[0] = TerminalSettings.appTitle;
                title = String.format("%8s", titleArgs);
            } else {
                Object[] titleArgs = new Object[1];
                titleArgs[0] = TerminalSettings.sessionId;
                title = String.format("%8s", titleArgs);
            }

            StringBuilder s = new StringBuilder();
            s.append("NCSP");
            // The header is 4+6+1+2+4+4+8+8+4+8 = 49 characters. E.g. a 10-character command
            // buffer gives totalLen 59, sent as "00003b". windows-1250 encodes one byte per
            // character, so character and byte counts agree.
            int totalLen = 49 +cmds.length();
            String hdr = String.format("%06x", new Object[]{Integer.valueOf(totalLen)});
            s.append(hdr)
                    .append("T")
                    .append(String.format("%02x", new Object[]{Integer.valueOf(Constants.protocol.typeCode)}))
                    .append(String.format("%04x", new Object[]{Integer.valueOf(0)}))
                    .append(String.format("%04x", new Object[]{Integer.valueOf(0)}))
                    .append(title)
                    .append(String.format("%08x", new Object[]{Integer.valueOf(TerminalSettings.regionSize)}))
                    .append(String.format("%04x", new Object[]{Integer.valueOf(encodingMode)}))
                    .append(String.format("%08x", new Object[]{Integer.valueOf(TerminalSettings.minTimeFlag)}))
                    .append(cmds);
            try {
                byte[] bytes = s.toString().getBytes("windows-1250");
                this.sendBuffer=bytes;
            } catch (UnsupportedEncodingException e10) {
                e10.printStackTrace();
            }
            // packetLength follows the new array's length, so connectTo writes exactly the built
            // packet.
            this.packetLength = this.sendBuffer.length;
        }

        /**
         * Puts the first value for the given code into out and returns true. Returns false with
         * out empty when the code is absent or its list is empty.
         */
        boolean takeResponse ( int expectedCode, StringBuilder out){
            out.setLength(0);
            parseResponses(expectedCode);
            if (responses.size() > 0) {
                String value = responses.get(0);
                out.append(value);
                return true;
            }
            return false;
        }

        /**
         * Works like takeResponse but returns whether the code was present, so an entry with a
         * zero count returns true with out empty. commandFound is reset here because
         * parseResponses only ever sets it.
         */
        boolean takeResponseFlag ( int expectedCode, StringBuilder out){
            out.setLength(0);
            commandFound = false;
            parseResponses(expectedCode);
            if (responses.size() > 0) {
                String value = responses.get(0);
                out.append(value);
            }
            return commandFound;
        }

        /**
         * Walks responseText and collects the values of the first entry whose code equals
         * expectedCode, then stops. Each code has a fixed layout: a number (code|value|), a text
         * (code|len|text), a number list (code|n|v1|v2|) or a text list such as "67|2|3|abc2|xy".
         * No separator follows a text. Non-matching entries are skipped by the same layout. An
         * unknown code, including the 0 read when no digits are left, ends the walk.
         */
        void parseResponses ( int expectedCode){
            StringBuilder s = new StringBuilder(responseText);
            responses.clear();
            // E.g. "60|5|61|3|abc" with expectedCode 61: entry 60 is skipped as a number, leaving
            // "61|3|abc", and 61 then yields "abc".
            while (s.length() > 0) {
                int code = readNumber(s);
                skipField(s);
                if (code == expectedCode) {
                    switch (code) {
                        // single number
                        case 60:
                        case 64:
                        case 65:
                        case 66:
                        case 70:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 78:
                        case 79:
                        case 80:
                        case 83:
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                        case 94:
                        case 96:
                        case 97:
                        case 98:
                        case 99:
                        case 100:
                        case 101:
                        case 110:
                        case 111:
                        case 112:
                        case 113:
                        case 114:
                        case 115:
                        case 116:
                        case 117:
                        case 118:
                        case 119:
                        case 130:
                        case 131:
                        case 300:
                        case 301:
                        case 302:
                        case 303:
                        case 304:
                        case 305:
                            responses.add(Integer.toString(readNumber(s)));
                            commandFound = true;
                            return;
                        // single length-prefixed text
                        case 61:
                        case 62:
                        case 63:
                        case 68:
                        case 69:
                        case 72:
                        case 77:
                        case 89:
                        case 95:
                        case 102:
                        case 120:
                        case 121:
                        case 122:
                        case 123:
                        case 124:
                        case 125:
                        case 126:
                        case 127:
                        case 128:
                        case 129:
                        case 140:
                        case 141:
                        case 142:
                        case 143:
                        case 144:
                        case 145:
                        case 146:
                        case 147:
                        case 148:
                        case 149:
                        case 150:
                        case 151:
                        case 152:
                        case 153:
                        case 154:
                        case 155:
                        case 156:
                        case 157:
                        case 158:
                        case 159:
                            int count3 = readNumber(s);
                            skipField(s);
                            // Math.min keeps a declared length beyond the remaining text from
                            // overrunning; the value is cut short instead.
                            responses.add(s.substring(0, Math.min(count3, s.length())));
                            commandFound = true;
                            return;
                        // counted list of numbers
                        case 81:
                        case 306:
                        case 310:
                        case 311:
                            int count = readNumber(s);
                            skipField(s);
                            for (int i = 0; i < count; i++) {
                                responses.add(Integer.toString(readNumber(s)));
                                skipField(s);
                            }
                            commandFound = true;
                            return;
                        // counted list of length-prefixed texts
                        case 67:
                        case 71:
                        case 88:
                        case 320:
                            int count2 = readNumber(s);
                            skipField(s);
                            for (int i2 = 0; i2 < count2; i2++) {
                                int bytes = readNumber(s);
                                skipField(s);
                                // Each text runs straight into the next length field, so exactly
                                // bytes characters are deleted to reach it.
                                responses.add(s.substring(0, Math.min(bytes, s.length())));
                                s.delete(0, bytes);
                            }
                            commandFound = true;
                            return;
                        default:
                            return;
                    }
                } else {
                    switch (code) {
                        case 60:
                        case 64:
                        case 65:
                        case 66:
                        case 70:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 78:
                        case 79:
                        case 80:
                        case 83:
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                        case 94:
                        case 96:
                        case 97:
                        case 98:
                        case 99:
                        case 100:
                        case 101:
                        case 110:
                        case 111:
                        case 112:
                        case 113:
                        case 114:
                        case 115:
                        case 116:
                        case 117:
                        case 118:
                        case 119:
                        case 130:
                        case 131:
                        case 300:
                        case 301:
                        case 302:
                        case 303:
                        case 304:
                        case 305:
                            // A skipped number entry needs a '|' after its value, since skipField
                            // is what removes the value.
                            skipField(s);
                            break;
                        case 81:
                        case 306:
                        case 310:
                        case 311:
                            int count4 = readNumber(s);
                            skipField(s);
                            for (int i3 = 0; i3 < count4; i3++) {
                                skipField(s);
                            }
                            break;
                        case 67:
                        case 71:
                        case 88:
                        case 320:
                            int count5 = readNumber(s);
                            skipField(s);
                            for (int i4 = 0; i4 < count5; i4++) {
                                int bytes2 = readNumber(s);
                                skipField(s);
                                s.delete(0, bytes2);
                            }
                            break;
                        case 61:
                        case 62:
                        case 63:
                        case 68:
                        case 69:
                        case 72:
                        case 77:
                        case 89:
                        case 95:
                        case 102:
                        case 120:
                        case 121:
                        case 122:
                        case 123:
                        case 124:
                        case 125:
                        case 126:
                        case 127:
                        case 128:
                        case 129:
                        case 140:
                        case 141:
                        case 142:
                        case 143:
                        case 144:
                        case 145:
                        case 146:
                        case 147:
                        case 148:
                        case 149:
                        case 150:
                        case 151:
                        case 152:
                        case 153:
                        case 154:
                        case 155:
                        case 156:
                        case 157:
                        case 158:
                        case 159:
                            int count7 = readNumber(s);
                            skipField(s);
                            // The text is removed by its declared length, so a '|' inside it does
                            // not upset the walk.
                            s.delete(0, count7);
                            break;
                        // A code with no known layout cannot be stepped over, so parsing stops
                        // here with nothing found.
                        default:
                            return;
                    }
                }
            }
        }

        /**
         * Sends the number in decimal as a text entry; e.g. code 70 with value 12 appends
         * "70|2|12".
         */
        public void addIntCommand ( int code, int value){
            addCommand(code, Integer.toString(value));
        }

        /**
         * The length field counts characters of payload, which matches the bytes sent under
         * windows-1250. Entries are joined with no separator after the payload, the same layout
         * parseResponses reads for texts.
         */
        public void addCommand ( int code, String payload){
            int len = payload.length();
            String lenStr = Integer.toString(len);
            String codeStr = Integer.toString(code);
            commandBuffer = commandBuffer + codeStr + "|" + lenStr + "|" + payload;
        }

        /**
         * Changes the first-byte wait of later connectTo calls, replacing the value the
         * constructor took from TerminalSettings.
         */
        void setRetries ( int retries2) {
            this.retries = retries2;
        }
    }
