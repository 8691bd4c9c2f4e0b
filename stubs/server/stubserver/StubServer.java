/*
 * Stand-in for the app's servers (every https://<name>.example host and the guidance SDK's *.tourkit.example
 * hosts): one HTTPS server on this machine. The hosts reach it through -Djdk.net.hosts.file and a trust store
 * (set in the pom's surefire argLine); it listens on -Dstub.ip (default 127.0.0.1), port 443. Each part of the
 * app registers the paths it calls in its own *Api class; they answer from the shared in-memory Store.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    /** One request as a handler sees it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String host, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The body as JSON (an empty object when it is none). */
        public JSONObject json() {
            try {
                return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /** A value from the JSON body, else from the query. */
        public String param(String name) {
            JSONObject j = json();
            if (j.has(name)) {
                return j.optString(name);
            }
            return query.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** A reply with a status other than 200, or with headers. */
    public static final class Reply {
        public final int status;
        public final Object body;
        /** Each header as a name and value, in order; a name may come more than once (Set-Cookie). */
        public final List<String[]> headers = new ArrayList<>();

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }
    }

    /** Answers one path: returns a JSONObject, JSONArray, String, byte[] or Reply. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    /** Every request seen, newest last, as "METHOD path". */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;

    private StubServer() {
    }

    /** Registers a handler for every path that ends with the given suffix (the longest suffix wins). */
    public static void route(String pathSuffix, Handler handler) {
        ROUTES.put(pathSuffix, handler);
    }

    /**
     * Starts the server with this copy's routes and store. Robolectric loads this class again in each sandbox
     * (test classes with other configurations), so the running server is kept in the system properties, which
     * every copy shares: a copy that does not own it stops it and serves in its place; later calls do nothing.
     */
    public static synchronized void start() throws Exception {
        Object running = System.getProperties().get("stub.server");
        if (server != null && running == server) {
            return;
        }
        if (running instanceof HttpsServer) {
            ((HttpsServer) running).stop(0);
        }
        LoginApi.register();
        HomeApi.register();
        AccountApi.register();
        VehicleApi.register();
        ServicesApi.register();
        MileageApi.register();
        SdkApi.register();
        PowerModeApi.register();

        String ip = System.getProperty("stub.ip", "127.0.0.1");
        int port = Integer.getInteger("stub.port", 443);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create();
        for (int attempt = 0; ; attempt++) {
            try {
                server.bind(new InetSocketAddress(ip, port), 0);
                break;
            } catch (java.net.BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put("stub.server", server);
    }

    private static void serve(HttpExchange ex) throws java.io.IOException {
        Object out;
        int status = 200;
        List<String[]> replyHeaders = new ArrayList<>();
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            Request request = new Request(ex.getRequestMethod(), headers.getOrDefault("Host", ""), path, query, headers,
                    body.toString(StandardCharsets.UTF_8));
            LOG.add(ex.getRequestMethod() + " " + path);
            Handler handler = null;
            int best = -1;
            for (Map.Entry<String, Handler> e : ROUTES.entrySet()) {
                if (path.endsWith(e.getKey()) && e.getKey().length() > best) {
                    handler = e.getValue();
                    best = e.getKey().length();
                }
            }
            if (handler == null) {
                status = 404;
                out = new JSONObject().put("message", "No such path: " + path);
            } else {
                out = handler.handle(request);
                if (out instanceof Reply) {
                    Reply r = (Reply) out;
                    status = r.status;
                    replyHeaders.addAll(r.headers);
                    out = r.body;
                }
            }
        } catch (Exception e) {
            status = 500;
            out = "{\"message\":\"" + e.toString().replace("\"", "'") + "\"}";
        }
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (out instanceof byte[]) {
            bytes = (byte[]) out;
            type = "application/octet-stream";
        } else {
            bytes = String.valueOf(out == null ? "" : out).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        replyHeaders.forEach(h -> ex.getResponseHeaders().add(h[0], h[1]));
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The 400 reply for a request that lacks a required value. */
    public static Reply missing(String what) throws Exception {
        return new Reply(400, new JSONObject().put("message", what + " is required"));
    }

    /** A JSON array of the given objects. */
    public static JSONArray array(Iterable<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.put(o);
        }
        return a;
    }
}
