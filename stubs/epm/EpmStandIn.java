/*
 * Stand-in for the endpoint manager (EPM) that the simulated agents talk to. It is not the real
 * server: it answers each agent just as far as the agent's handshake needs, and decodes and prints
 * every message it gets, one line each, so that a person or a test can read what arrived.
 *
 * Run with the JDK alone (no build needed):
 *   java stubs/epm/EpmStandIn.java [--tcp <port>] [--http <port> [--keystore <file> --password <pw>]]
 *       [--attributes <ids>] [--hangup-on-log <text>] [--stop-on-log <text>] [--negative-path-id]
 *       [--tuple-reply <500|i>]
 *
 *   --tcp <port>          listen for agents on 127.0.0.1:<port>
 *   --http <port>         serve /Httpagent/, /MacAgent/ and /Mobile/ on 127.0.0.1:<port>; HTTPS with a keystore
 *   --attributes <ids>    the attribute ids asked for in the 'l' message (default -2,-1,14,15)
 *   --hangup-on-log <text> answer an agent's LOG of that text with a 'D' HANGUP command
 *   --stop-on-log <text>  answer an agent's LOG of that text with a 'D' STOP command
 *   --negative-path-id    answer a session request ('K') with path id -1
 *   --tuple-reply <500|i> answer every Tuple request with status 500, or with an 'i' (unknown endpoint) frame
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EpmStandIn {
    static final AtomicInteger nextAgentId = new AtomicInteger(1);
    static final AtomicInteger nextPathId = new AtomicInteger(101);
    static String attributeList = "-2,-1,14,15";
    static String hangupOnLog = null;
    static String stopOnLog = null;
    static boolean negativePathId = false;
    static int tcpPort = 0;
    static final AtomicInteger nextCookie = new AtomicInteger(1);
    static String tupleReply = null;
    static final AtomicInteger gatewayReplies = new AtomicInteger(1);
    static final Map<String, String> apps = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        int httpPort = 0;
        String keystore = null;
        String password = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--tcp": tcpPort = Integer.parseInt(args[++i]); break;
                case "--http": httpPort = Integer.parseInt(args[++i]); break;
                case "--keystore": keystore = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--tuple-reply": tupleReply = args[++i]; break;
                case "--attributes": attributeList = args[++i]; break;
                case "--hangup-on-log": hangupOnLog = args[++i]; break;
                case "--stop-on-log": stopOnLog = args[++i]; break;
                case "--negative-path-id": negativePathId = true; break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (tcpPort > 0) {
            ServerSocket server = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        new Thread(new TcpAgent(server.accept())).start();
                    } catch (IOException e) {
                        record("TCP accept failed: " + e);
                        return;
                    }
                }
            });
            acceptor.start();
        }
        if (httpPort > 0) {
            startHttp(httpPort, keystore, password);
        }
        record("READY tcp=" + tcpPort + " http=" + httpPort + (keystore != null ? " https" : ""));
    }

    /** Prints one line per message: line breaks inside it are written as \n. */
    static synchronized void record(String line) {
        System.out.println(line.replace("\r", "\\r").replace("\n", "\\n"));
        System.out.flush();
    }

    /** A server frame: [length LE][opcode][fields]. */
    static class Frame {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Frame(char opcode) {
            bytes.write(opcode);
        }

        Frame integer(int value) {
            bytes.write(value);
            bytes.write(value >> 8);
            bytes.write(value >> 16);
            bytes.write(value >> 24);
            return this;
        }

        Frame string(String value) {
            byte[] text = value.getBytes(StandardCharsets.UTF_8);
            integer(text.length);
            bytes.write(text, 0, text.length);
            return this;
        }

        byte[] toBytes() {
            byte[] body = bytes.toByteArray();
            ByteBuffer framed = ByteBuffer.allocate(body.length + 4).order(ByteOrder.LITTLE_ENDIAN);
            framed.putInt(body.length).put(body);
            return framed.array();
        }
    }

    /** One agent connection over TCP. */
    static class TcpAgent implements Runnable {
        final Socket socket;
        final Inflater inflater = new Inflater();
        final ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        int agentId = 0;

        TcpAgent(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(frame);
                    if (frame[0] == 0) {
                        handle(slice(frame, 5, frame.length));
                    } else if (frame[0] == 1) {
                        inflate(frame);
                    } else {
                        handle(frame);
                    }
                }
            } catch (EOFException e) {
                record("TCP agent=" + agentId + " CLOSED");
            } catch (Exception e) {
                record("TCP agent=" + agentId + " CLOSED " + e);
            }
        }

        /** Compressed frame: [1][original length][deflate bytes], inflated on the connection's one stream. */
        void inflate(byte[] frame) throws IOException, DataFormatException {
            inflater.setInput(frame, 5, frame.length - 5);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inflater.inflate(buffer)) > 0) {
                inflated.write(buffer, 0, count);
            }
            byte[] pending = inflated.toByteArray();
            int index = 0;
            while (pending.length - index >= 4) {
                int length = ByteBuffer.wrap(pending, index, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (pending.length - index - 4 < length) {
                    break;
                }
                handle(slice(pending, index + 4, index + 4 + length));
                index += 4 + length;
            }
            inflated.reset();
            inflated.write(pending, index, pending.length - index);
        }

        void send(Frame... frames) throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (Frame frame : frames) {
                all.write(frame.toBytes());
            }
            OutputStream out = socket.getOutputStream();
            synchronized (out) {
                out.write(all.toByteArray());
                out.flush();
            }
        }

        /** An agent message without its length: [opcode][fields]. */
        void handle(byte[] message) throws IOException {
            Decoder in = new Decoder(message);
            char opcode = (char) in.u8();
            switch (opcode) {
                case 'I':
                    record("TCP agent=0 op=I version=" + in.rest());
                    send(new Frame('I').string("EPM-STANDIN"));
                    return;
                case 'C':
                    record("TCP agent=0 op=C");
                    String epmList = "<EPMList><EPMAddressSet id=\"1\"><EPMAddress Protocol=\"TCPAddress\" Hostname=\"127.0.0.1\" Port=\""
                            + tcpPort + "\" AdditionalInfo=\"\"/></EPMAddressSet></EPMList>";
                    send(new Frame('C').integer(0), new Frame('u').string(epmList), new Frame('l').string(attributeList));
                    return;
                case 'V':
                    agentId = nextAgentId.getAndIncrement();
                    record("TCP agent=" + agentId + " op=V values=" + in.str32() + " blackList=" + in.str32());
                    send(new Frame('A').integer(agentId));
                    return;
                case 'G':
                    record("TCP agent=" + agentId + " op=G configId=" + in.i32());
                    send(new Frame('g').integer(0));
                    return;
                case 'K':
                    StringBuilder session = new StringBuilder("TCP agent=" + agentId + " ");
                    Frame reply = pathIdReply(in, session);
                    record(session.toString());
                    send(reply);
                    return;
                case 'L':
                    String text = in.str32();
                    record("TCP agent=" + agentId + " op=L text=" + text);
                    if (text.equals(hangupOnLog)) {
                        send(new Frame('D').string("HANGUP"));
                    }
                    if (text.equals(stopOnLog)) {
                        send(new Frame('D').string("STOP"));
                    }
                    return;
                default:
                    record("TCP agent=" + agentId + " " + decode(opcode, in));
            }
        }
    }

    static void startHttp(int port, String keystore, String password) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keystore != null) {
            KeyStore keys = KeyStore.getInstance(new File(keystore), password.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 50);
        }
        server.createContext("/", EpmStandIn::handleHttp);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void handleHttp(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply = null;
        try {
            String path = exchange.getRequestURI().getPath();
            StringBuilder line = new StringBuilder("HTTP " + exchange.getRequestMethod() + " " + path
                    + " query=" + exchange.getRequestURI().getRawQuery());
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            line.append(" cookie=").append(cookie);
            String type = path.substring(path.lastIndexOf('/') + 1);
            if (cookie == null && (type.equals("GetHandshakeAttributes") || type.equals("RegisterAgent"))) {
                String newCookie = "EPMSESSION=s" + nextCookie.getAndIncrement();
                exchange.getResponseHeaders().add("Set-Cookie", newCookie + "; Path=/");
                line.append(" setCookie=").append(newCookie);
            }
            Map<String, byte[]> parts = multipart(exchange);
            byte[] payload = parts.remove("msgData");
            boolean mac = path.startsWith("/MacAgent/");
            if (path.startsWith("/Mobile/")) {
                reply = mobile(exchange, path, line).getBytes(StandardCharsets.UTF_8);
            } else if (type.equals("GetHandshakeAttributes")) {
                reply = mac ? attributeList.getBytes(StandardCharsets.UTF_8) : new Frame('l').string(attributeList).toBytes();
            } else if (type.equals("RegisterAgent") && mac) {
                int agentId = nextAgentId.getAndIncrement();
                line.append(" agent=").append(agentId).append(" xml=").append(new String(payload, StandardCharsets.UTF_8));
                reply = ("<Register><EpId>" + agentId + "</EpId></Register>").getBytes(StandardCharsets.UTF_8);
            } else if (payload != null && !(payload.length > 4
                    && ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt() == payload.length - 4)) {
                // not a [length][opcode][fields] frame: MAC's JSON
                line.append(" json=").append(new String(payload, StandardCharsets.UTF_8));
            } else if (payload != null) {
                Decoder in = new Decoder(slice(payload, 4, payload.length));
                char opcode = (char) in.u8();
                if ((opcode == 'T' || opcode == 'R') && in.remaining() > 0 && (payload[5] == '{' || payload[5] == '[')) {
                    line.append(" op=").append(opcode).append(" json=").append(in.rest());
                } else if (opcode == 'V') {
                    int agentId = nextAgentId.getAndIncrement();
                    line.append(" agent=").append(agentId).append(" op=V values=").append(in.str32()).append(" blackList=").append(in.str32());
                    reply = new Frame('A').integer(agentId).toBytes();
                } else if (opcode == 'K') {
                    reply = pathIdReply(in, line.append(' ')).toBytes();
                } else {
                    line.append(' ').append(decode(opcode, in));
                }
            }
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                line.append(' ').append(part.getKey()).append('=').append(new String(part.getValue(), StandardCharsets.UTF_8));
            }
            if (type.equals("Tuple") && "500".equals(tupleReply)) {
                status = 500;
            } else if (type.equals("Tuple") && "i".equals(tupleReply)) {
                reply = new Frame('i').toBytes();
            }
            record(line.toString());
        } catch (Exception e) {
            record("HTTP FAILED " + e);
            status = 500;
        }
        exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length);
        if (reply != null) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    /**
     * The mobile gateway and the SaaS calls. Every reply has a body: the gateway's holds a cfg_ver
     * (cfg1, cfg2, ...), the login is a plain stand-in that sets a session cookie, and apps get keys
     * key1, key2, ... as they are created.
     */
    static String mobile(HttpExchange exchange, String path, StringBuilder line) {
        String query = exchange.getRequestURI().getRawQuery();
        switch (path) {
            case "/Mobile/DCGateway":
                return "{\"Mode\":\"Running\",\"cfg_ver\":\"cfg" + gatewayReplies.getAndIncrement() + "\"}";
            case "/Mobile/j_spring_security_check":
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=login" + nextCookie.getAndIncrement() + "; Path=/");
                return "{\"login\":\"ok\"}";
            case "/Mobile/api/app":
                synchronized (apps) {
                    Matcher appName = Pattern.compile("(?:^|&)appName=([^&]*)").matcher(query == null ? "" : query);
                    if (exchange.getRequestMethod().equals("POST") && appName.find()) {
                        String key = "key" + (apps.size() + 1);
                        apps.put(appName.group(1), key);
                        line.append(" created=").append(appName.group(1)).append(" appKey=").append(key);
                        return "{\"id\":" + apps.size() + ",\"name\":\"" + appName.group(1) + "\",\"appKey\":\"" + key + "\"}";
                    }
                    StringBuilder list = new StringBuilder("[");
                    int id = 1;
                    for (Map.Entry<String, String> app : apps.entrySet()) {
                        list.append(id > 1 ? "," : "").append("{\"id\":").append(id++).append(",\"name\":\"").append(app.getKey())
                                .append("\",\"appKey\":\"").append(app.getValue()).append("\"}");
                    }
                    return list.append("]").toString();
                }
            default:
                return "{\"status\":\"ok\"}";
        }
    }

    /** The parts of a multipart/form-data body by name, gzipped and zipped ones inflated. */
    static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0 && start + delimiter.length + 1 < body.length && body[start + delimiter.length] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, delimiter, headersEnd + 4);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (content.length > 1 && content[0] == (byte) 0x1f && content[1] == (byte) 0x8b) {
                content = new GZIPInputStream(new ByteArrayInputStream(content)).readAllBytes();
            } else if (content.length > 1 && content[0] == 'P' && content[1] == 'K') {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
                zip.getNextEntry();
                content = zip.readAllBytes();
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            parts.put(name.find() ? name.group(1) : "", content);
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] bytes, byte[] part, int from) {
        search:
        for (int i = from; i <= bytes.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    /** A session request ('K'): echoes the agent's local path id and gives the next path id (or -1). */
    static Frame pathIdReply(Decoder in, StringBuilder description) {
        int localPathId = in.i32();
        int pathId = negativePathId ? -1 : nextPathId.getAndIncrement();
        description.append("op=K localPathId=").append(localPathId).append(" pathId=").append(pathId).append(" values=").append(in.str32());
        return new Frame('k').integer(localPathId).integer(pathId);
    }

    static byte[] slice(byte[] bytes, int from, int to) {
        byte[] part = new byte[to - from];
        System.arraycopy(bytes, from, part, 0, part.length);
        return part;
    }

    /** Decodes the messages that need no answer. */
    static String decode(char opcode, Decoder in) {
        switch (opcode) {
            case 'R':
                in.i32();
                return "op=R timestamp=" + in.i64() + " attrs=" + in.attributes();
            case 'W':
                in.i32();
                long timestamp = in.i64();
                return "op=W timestamp=" + timestamp + " mobileId=" + in.i32() + " attrs=" + in.attributes();
            case 'T':
            case 'X':
                return "op=" + opcode + " " + in.tuples(opcode == 'X');
            case 'E':
                StringBuilder event = new StringBuilder("op=E timestamp=" + in.i64() + " physicalId=" + in.i32() + " eventId=" + in.i32() + " params=[");
                while (in.remaining() > 0) {
                    event.append(in.str32()).append(in.remaining() > 0 ? ", " : "");
                }
                return event + "]";
            case 'd':
                return "op=d pathId=" + in.i32();
            case 'e':
                return "op=e text=" + in.str32();
            default:
                return "op=" + opcode + " bytes=" + in.remaining();
        }
    }

    /** Reads the little-endian fields of an agent message. */
    static class Decoder {
        final ByteBuffer buffer;

        Decoder(byte[] message) {
            buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        }

        int remaining() { return buffer.remaining(); }
        int u8() { return buffer.get() & 0xff; }
        int i32() { return buffer.getInt(); }
        /** Timestamps are the protocol's one big-endian field. */
        long i64() {
            long value = buffer.order(ByteOrder.BIG_ENDIAN).getLong();
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            return value;
        }

        String bytes(int count) {
            byte[] text = new byte[count];
            buffer.get(text);
            return new String(text, StandardCharsets.UTF_8);
        }

        String str32() { return bytes(i32()); }
        String rest() { return bytes(remaining()); }

        /** A value of a type code: 0 Integer, 1 Double (float), 2 Boolean, 3 String, 4 Byte. */
        String value(int type) {
            switch (type) {
                case 0: return String.valueOf(buffer.getInt());
                case 1: return String.valueOf(buffer.getFloat());
                case 2: return u8() == 1 ? "True" : "False";
                case 3: return bytes(buffer.getShort());
                default: return String.valueOf(buffer.get());
            }
        }

        /** Report attributes: {id, flag, type, values length, values} to the end. */
        Map<Integer, List<String>> attributes() {
            Map<Integer, List<String>> attributes = new LinkedHashMap<>();
            while (remaining() > 0) {
                int id = i32();
                u8();
                int type = u8();
                int end = (buffer.getShort() & 0xffff) + buffer.position();
                List<String> values = new ArrayList<>();
                while (buffer.position() < end) {
                    values.add(value(type));
                }
                attributes.put(id, values);
            }
            return attributes;
        }

        /** A tuple attribute: 0 (no value) or 1, its type and its value. */
        String attribute() {
            return u8() == 0 ? "PHI" : value(u8());
        }

        /** True where the next 8 bytes are a big-endian time of these days (a row's timestamp in 'X'). */
        boolean atTimestamp(int end) {
            if (end - buffer.position() < 8) {
                return false;
            }
            long value = buffer.duplicate().order(ByteOrder.BIG_ENDIAN).getLong();
            long now = System.currentTimeMillis();
            return value > now - 30L * 86400000 && value < now + 86400000;
        }

        /**
         * Tuples and mega tuples: restLen, timestamp, physical id, then groups whose lengths run to
         * their ends: virtual id { app type { contextuals, measurement rows } }.
         */
        String tuples(boolean rowTimestamps) {
            StringBuilder out = new StringBuilder();
            i32();
            long analysisTimestamp = i64();
            out.append("physicalId=").append(i32());
            int end = buffer.limit();
            while (buffer.position() < end) {
                int virtualEnd = i32() + buffer.position();
                out.append(" virtualId=").append(i32());
                while (buffer.position() < virtualEnd) {
                    int appTypeEnd = i32() + buffer.position();
                    out.append(" appType=").append(u8());
                    while (buffer.position() < appTypeEnd) {
                        int setEnd = i32() + buffer.position();
                        List<String> contextuals = new ArrayList<>();
                        while (buffer.getInt(buffer.position()) != setEnd - buffer.position() - 4) {
                            contextuals.add(attribute());
                        }
                        i32();
                        List<List<String>> rows = new ArrayList<>();
                        while (buffer.position() < setEnd) {
                            boolean timestamp = rowTimestamps && atTimestamp(setEnd);
                            if (timestamp || rows.isEmpty()) {
                                rows.add(new ArrayList<>());
                            }
                            if (timestamp) {
                                buffer.position(buffer.position() + 8);
                            } else {
                                rows.get(rows.size() - 1).add(attribute());
                            }
                        }
                        out.append(" contextuals=").append(contextuals).append(" measurements=").append(rows);
                    }
                }
            }
            return out.append(" timestamp=").append(analysisTimestamp).toString();
        }
    }
}
