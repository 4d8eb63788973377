package sdkserver;

import com.jalvedex.cache.PapayaUtil;
import com.jalvedex.social.internal.SocialConfigBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the social SDK's server (com.jalvedex talks to a game's server, which is not rebuilt
 * here). It runs on this machine, at the host and HTTP port that SocialConfigBase.serverHost and
 * serverUrl name, and serves:
 * <ul>
 * <li>HTTP: GET/POST /social/NAME?query, answered by the Endpoint registered under NAME;</li>
 * <li>the TCP session on port 1237 (ConnectionThread's): a frame is a 4-byte big-endian length and
 * PapayaUtil.dumps of a Vector [cmd, args...], each message handed to the Command registered under
 * cmd (commands with none, such as the heartbeat 9999, are only recorded); 400 is the HTTP tunnel,
 * answered by the endpoints as over HTTP.</li>
 * </ul>
 * Users and their sessions are kept in memory; the rest of the state belongs to the modules.
 * <p>
 * Extension point: each class of this package that implements {@link Module} is found when the
 * server starts (by its class file beside this one) and registers its endpoints and commands:
 * a feature adds its own file, e.g. {@code public final class Scores implements SdkServer.Module},
 * with {@code server.endpoint("json_updatescore", request -> ...)} and
 * {@code server.command(71, (session, message) -> ...)} in its register method.
 */
public final class SdkServer {

    /** A feature's part of the server: registers its endpoints and commands. */
    public interface Module {
        void register(SdkServer server);
    }

    /** Answers an HTTP request with the body text; throws Refused for another status. */
    public interface Endpoint {
        String answer(Request request) throws Exception;
    }

    /** Handles one TCP message [cmd, args...] of a session. */
    public interface Command {
        void handle(Session session, Vector<Object> message) throws Exception;
    }

    /** An HTTP status other than 200, with its text. */
    public static final class Refused extends Exception {
        final int status;

        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A player's account. */
    public static final class User {
        public final int uid;
        public final String device;
        public String nickname;
        /** The HTTP session id (header social-sid) and the key of the TCP login. */
        public String sessionKey;
        /** What the client keeps and sends back at its next log-in to stay this player. */
        public String session;
        /** The device's own account, until it is registered or signed in with Facebook. */
        public boolean casual = true;
        /** The name (an email address) and password that a registered account logs in with. */
        public String name, password;
        /** The balance of the SDK's currency (papayas). */
        public int papayas;
        /** Payloads ([cmd, args...]) that the player's next log-in reply carries after its own. */
        public final List<JSONArray> pending = new ArrayList<JSONArray>();
        /** The uids of the player's friends. */
        public final Set<Integer> friends = new TreeSet<Integer>();

        User(int uid, String device) {
            this.uid = uid;
            this.device = device;
            this.nickname = "player" + uid;
        }
    }

    /** One HTTP request: its endpoint name (the path after /social/), query, headers and body. */
    public final class Request {
        public final String name;
        public final Map<String, String> query = new HashMap<String, String>();
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(URI uri, Map<String, List<String>> headers, byte[] body) throws IOException {
            String path = uri.getPath();
            this.name = path.startsWith("/social/") ? path.substring(8) : path.substring(1);
            if (uri.getRawQuery() != null)
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            this.headers = headers;
            this.body = body;
        }

        public String param(String key) {
            return query.get(key);
        }

        public String header(String key) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet())
                if (key.equalsIgnoreCase(entry.getKey()))
                    return entry.getValue().get(0);
            return null;
        }

        /** The bytes of the body's multipart part of this name (as MultipartWriter writes it), or null. */
        public byte[] part(String key) {
            String type = header("Content-Type");
            if (type == null || !type.contains("boundary="))
                return null;
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int start = part.indexOf("\r\n\r\n");
                if (start >= 0 && part.substring(0, start).contains("name=\"" + key + "\""))
                    return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
            return null;
        }

        /** The player whose session id the request carries, or null. */
        public User user() {
            return userBySessionKey(header("social-sid"));
        }
    }

    /** One TCP connection; user is set once its log-in (600) is accepted. */
    public final class Session {
        private final Socket socket;
        private final DataOutputStream output;
        public User user;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.output = new DataOutputStream(socket.getOutputStream());
        }

        /** Sends the message [cmd, args...] in one frame. */
        public synchronized void send(Object... message) throws IOException {
            byte[] data = PapayaUtil.dumps(new Vector<Object>(Arrays.asList(message)));
            output.writeInt(data.length);
            output.write(data);
            output.flush();
        }

        /** Drops the connection. */
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static final int TCP_PORT = 1237;

    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private final Map<Integer, Command> commands = new HashMap<Integer, Command>();
    private final List<String> received = new ArrayList<String>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    /** The api keys of the games this server knows, and their app ids. */
    public final Map<String, Integer> games = new HashMap<String, Integer>();
    private HttpServer http;
    private ServerSocket tcp;

    /**
     * Starts the server at the setting's host and ports for the games with these api keys. While
     * another run on this machine holds the ports, it waits for them (up to two minutes).
     */
    public static SdkServer start(String... apiKeys) throws Exception {
        SdkServer server = new SdkServer();
        for (String key : apiKeys)
            server.games.put(key, server.games.size() + 1);
        server.command(400, server::tunnel);
        server.registerModules();
        InetAddress host = InetAddress.getByName(SocialConfigBase.serverHost);
        int port = new URL(SocialConfigBase.serverUrl).getPort();
        for (long deadline = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
            try {
                server.tcp = new ServerSocket(TCP_PORT, 50, host);
                server.http = HttpServer.create(new InetSocketAddress(host, port), 50);
                break;
            } catch (BindException e) {
                if (server.tcp != null)
                    server.tcp.close();
                if (System.currentTimeMillis() > deadline)
                    throw e;
            }
        }
        server.http.createContext("/", server::serve);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        Thread accept = new Thread(server::accept, "sdkserver-tcp");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private void registerModules() throws Exception {
        File[] files = new File(SdkServer.class.getResource("SdkServer.class").toURI()).getParentFile().listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".class") || name.contains("$"))
                continue;
            Class<?> type = Class.forName("sdkserver." + name.substring(0, name.length() - 6));
            if (Module.class.isAssignableFrom(type) && !type.isInterface())
                ((Module) type.getDeclaredConstructor().newInstance()).register(this);
        }
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        for (Session session : sessions())
            session.close();
    }

    public synchronized void endpoint(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    public synchronized void command(int cmd, Command command) {
        commands.put(cmd, command);
    }

    /** What the server received, one a line: "http NAME?query" or "tcp [cmd, args...]". */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    /** The open TCP sessions. */
    public synchronized List<Session> sessions() {
        return new ArrayList<Session>(sessions);
    }

    public synchronized User user(int uid) {
        return users.get(uid);
    }

    public synchronized User userBySessionKey(String sessionKey) {
        for (User user : users.values())
            if (user.sessionKey != null && user.sessionKey.equals(sessionKey))
                return user;
        return null;
    }

    /** The casual user of this device, created at its first log-in and after it was registered. */
    public synchronized User userOfDevice(String device) {
        for (User user : users.values())
            if (user.device.equals(device) && user.casual)
                return user;
        User user = new User(1001 + users.size(), device);
        users.put(user.uid, user);
        return user;
    }

    /** The registered account of this name, or null. */
    public synchronized User userByName(String name) {
        for (User user : users.values())
            if (name != null && name.equalsIgnoreCase(user.name))
                return user;
        return null;
    }

    public synchronized User userBySession(String session) {
        for (User user : users.values())
            if (session != null && session.equals(user.session))
                return user;
        return null;
    }

    /** A new random token, for session keys and the like. */
    public static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A composite reply: the request's own answer and the payloads that the SDK applies
     * (SocialInternalBase.handleResponse), in order.
     */
    public static String composite(Object original, JSONArray... payloads) throws Exception {
        return new JSONObject().put("__COMPOSITE__", payloads.length).put("__ORIGINAL__", original)
                .put("__PAYLOAD__", payloads.length == 1 ? payloads[0] : new JSONArray(Arrays.asList(payloads)))
                .toString();
    }

    private synchronized void record(String line) {
        received.add(line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Object[] reply = answer(exchange.getRequestURI(), exchange.getRequestHeaders(), PapayaUtil.readAll(exchange.getRequestBody()));
        byte[] body = (byte[]) reply[1];
        exchange.sendResponseHeaders((Integer) reply[0], body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Answers a request, over HTTP or through the TCP tunnel: {status, body bytes}. */
    private Object[] answer(URI uri, Map<String, List<String>> headers, byte[] body) {
        int status = 200;
        String answer;
        try {
            Request request = new Request(uri, headers, body);
            record("http " + request.name + (request.query.isEmpty() ? "" : "?" + uri.getRawQuery()));
            Endpoint endpoint;
            synchronized (this) {
                endpoint = endpoints.get(request.name);
            }
            answer = endpoint == null ? null : endpoint.answer(request);
            if (answer == null) {
                status = 404;
                answer = "no endpoint " + request.name;
            }
        } catch (Refused e) {
            status = e.status;
            answer = e.getMessage();
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        return new Object[] {status, answer.getBytes(StandardCharsets.UTF_8)};
    }

    /**
     * The HTTP tunnel of the TCP session: [400, url, null, sessionKey] is answered like an HTTP
     * request of that URL with that session id, [400, url, redirect, status, body].
     */
    private void tunnel(Session session, Vector<Object> message) throws IOException {
        String url = (String) message.get(1);
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        if (message.size() > 3 && message.get(3) != null)
            headers.put("social-sid", Arrays.asList((String) message.get(3)));
        Object[] reply = answer(URI.create(url), headers, new byte[0]);
        session.send(400, url, null, reply[0], reply[1]);
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Session session = new Session(tcp.accept());
                synchronized (this) {
                    sessions.add(session);
                }
                Thread reader = new Thread(() -> read(session), "sdkserver-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void read(Session session) {
        try {
            DataInputStream input = new DataInputStream(session.socket.getInputStream());
            while (true) {
                byte[] frame = new byte[input.readInt()];
                input.readFully(frame);
                Vector<Object> message = (Vector<Object>) PapayaUtil.loads(frame);
                record("tcp " + message);
                Command command;
                synchronized (this) {
                    command = commands.get((Integer) message.get(0));
                }
                if (command != null)
                    command.handle(session, message);
            }
        } catch (Exception e) {
            // the connection ended
        } finally {
            session.close();
            synchronized (this) {
                sessions.remove(session);
            }
        }
    }
}
