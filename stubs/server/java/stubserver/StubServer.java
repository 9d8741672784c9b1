// Stands in for the messenger server: HTTPS on port 443 for api.chatservice.example, api.messenger.example and
// api.chat-service.example (the app's API) and the TLS event socket on port 8081, run in
// the JVM of the tests or of the start command, with the key store stubs/pki/server.p12. Binding 443 needs root.
package stubserver;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class StubServer {
    private static final String STARTED = "stubserver.started";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    private static HttpsServer https;
    private static SSLServerSocket socketServer;
    private static ExecutorService pool;
    private static Store store;

    private StubServer() {
    }

    /** One live socket connection of a user. */
    static final class Conn {
        private final Socket socket;
        private final Writer out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String line) throws IOException {
            out.write(line + "\n");
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Starts HTTPS and the socket once per JVM. Copies of this class in other class loaders (Robolectric's sandbox)
     * hand every call to the copy in the system class loader, so all of them share one server and one state.
     */
    public static synchronized void start() throws Exception {
        if (home() != StubServer.class) {
            onHome("start");
            return;
        }
        if (Boolean.getBoolean(STARTED))
            return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "pki", "server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        store = new Store();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::exchange);
        https.setExecutor(pool);
        https.start();
        socketServer = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(8081, 50, loopback);
        SSLServerSocket server = socketServer;
        Store state = store;
        pool.execute(() -> accept(server, state));
        System.setProperty(STARTED, "true");
        System.out.println("StubServer: listening on 443 (HTTPS) and 8081 (socket)");
    }

    public static synchronized void stop() throws Exception {
        if (home() != StubServer.class) {
            onHome("stop");
            return;
        }
        if (https == null)
            return;
        https.stop(0);
        socketServer.close();
        store.close();
        pool.shutdownNow();
        https = null;
        store = null;
        System.clearProperty(STARTED);
    }

    /** The activation code the server made for this phone (any form; digits are compared), or null. */
    public static String activationCode(String phone) {
        if (home() != StubServer.class)
            return (String) onHome("activationCode", phone);
        return store().activationCode(phone);
    }

    /**
     * Runs a JSON endpoint as user {@code uid} without the signature (for a second user that tests drive
     * without the app), e.g. call(uid, "/messages/send/text", fields, null); returns the JSON reply.
     */
    public static String call(long uid, String path, Map<String, String> fields, Map<String, byte[]> files) {
        if (home() != StubServer.class)
            return (String) onHome("call", uid, path, fields, files);
        Store.Request q = new Store.Request(path);
        q.asUser = uid;
        if (fields != null)
            q.fields.putAll(fields);
        if (files != null)
            q.files.putAll(files);
        try {
            return new String(store().handle(q).body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server beside the app: java -Djdk.net.hosts.file=stubs/pki/hosts ... stubserver.StubServer */
    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private static Store store() {
        Store s = store;
        if (s == null)
            throw new IllegalStateException("StubServer is not started");
        return s;
    }

    private static Class<?> home() {
        try {
            return Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StubServer.class;
        }
    }

    private static Object onHome(String name, Object... args) {
        try {
            for (Method m : home().getMethods())
                if (m.getName().equals(name))
                    return m.invoke(null, args);
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Store.Reply r;
        try {
            Store.Request q = new Store.Request(ex.getRequestURI().getPath());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/form-data") && boundary.find())
                multipart(q, body, boundary.group(1));
            else
                form(q, "POST".equalsIgnoreCase(ex.getRequestMethod())
                        ? new String(body, StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
            r = store().handle(q);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Store.Reply(500, new byte[0], "text/plain");
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    // The hash covers the raw, still encoded pairs before "microtime", each as key + value
    private static void form(Store.Request q, String raw) {
        if (raw == null || raw.isEmpty())
            return;
        boolean auth = false;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            if (key.equals("microtime"))
                auth = true;
            if (!auth)
                q.signed.append(key).append(value);
            q.fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // Text parts before "microtime" are hashed as URLEncoder(name) + URLEncoder(value); parts with a
    // filename are files, even where a text part has the same name
    private static void multipart(Store.Request q, byte[] b, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        boolean auth = false;
        int at = indexOf(b, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-')
                break;
            int next = indexOf(b, delimiter, start);
            int head = indexOf(b, HEADER_END, start);
            if (next < 0 || head < 0 || head > next)
                break;
            String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
            int end = next >= 2 && b[next - 2] == '\r' && b[next - 1] == '\n' ? next - 2 : next;
            byte[] content = Arrays.copyOfRange(b, head + 4, Math.max(end, head + 4));
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (FILENAME.matcher(headers).find()) {
                    q.files.put(name.group(1), content);
                } else {
                    String value = new String(content, StandardCharsets.UTF_8);
                    if (name.group(1).equals("microtime"))
                        auth = true;
                    if (!auth)
                        q.signed.append(URLEncoder.encode(name.group(1), StandardCharsets.UTF_8))
                                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                    q.fields.put(name.group(1), value);
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] b, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= b.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (b[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static void accept(SSLServerSocket server, Store state) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                pool.execute(() -> serve(socket, state));
            } catch (Exception e) {
                if (server.isClosed())
                    return;
            }
        }
    }

    // The event socket: the first line authenticates, then "ok" answers each ping; events are pushed by the store
    private static void serve(Socket socket, Store state) {
        Conn c = null;
        long uid = -1;
        try (Socket s = socket) {
            c = new Conn(s);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            uid = line == null ? -1 : state.connect(line, c);
            if (uid < 0)
                return;
            while ((line = in.readLine()) != null)
                if (isPing(line))
                    c.send("ok");
        } catch (IOException ignored) {
        } finally {
            if (uid >= 0)
                state.disconnect(uid, c);
        }
    }

    private static boolean isPing(String line) {
        try {
            return "ping".equals(JsonParser.parseString(line).getAsJsonObject().get("type").getAsString());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
