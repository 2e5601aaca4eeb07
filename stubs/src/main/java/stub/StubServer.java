package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Server stand-in of the app: a JDK HttpServer on 127.0.0.1 that keeps what requests create in
 * its in-memory {@link Store} and answers JSON built from it.
 * <p>Start: {@code java -cp stubs/target/classes stub.StubServer [port]} (port 0 = a free one); the
 * app is pointed at it with the system property talvovan.server=http://127.0.0.1:PORT.
 * Tests: {@code StubServer s = StubServer.start(0); ... s.url() ... s.stop();}
 * <p>Requests are grouped in handler classes of this package (one per area), each with a
 * {@code register(StubServer)} method; add one line per class in {@link #registerApis()}.
 */
public class StubServer {

    /** One request handler: returns a Response, or any object written as JSON with status 200. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** A parsed request. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;
        /** the body's bytes as sent */
        public final byte[] bytes;
        private Map<String, String> form;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] bytes) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        /** A parameter from the query string or, failing that, from a form-encoded body. */
        public String param(String name) {
            String v = query.get(name);
            if (v != null) {
                return v;
            }
            if (form == null) {
                String type = header("Content-Type");
                form = (type != null && type.startsWith("application/x-www-form-urlencoded"))
                        ? parseParams(body) : new LinkedHashMap<>();
            }
            return form.get(name);
        }

        public String param(String name, String def) {
            String v = param(name);
            return v != null ? v : def;
        }

        public long longParam(String name, long def) {
            return Store.asLong(param(name), def);
        }

        /** Header by name, case-insensitive. */
        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        /** The body parsed as JSON (Map, List ...). */
        public Object json() {
            return Json.parse(body);
        }
    }

    /** An answer with an explicit status and content type. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response error(int status, String message) {
            return json(status, Json.obj("error", message));
        }
    }

    private static final class Entry {
        final String method;
        final String path;
        final Route route;

        Entry(String method, String path, Route route) {
            this.method = method;
            this.path = path;
            this.route = route;
        }

        boolean matches(String m, String p) {
            if (!method.equals("*") && !method.equalsIgnoreCase(m)) {
                return false;
            }
            return path.endsWith("/") ? p.startsWith(path) : p.equals(path);
        }
    }

    private final Store store = new Store();
    private final List<Entry> routes = new ArrayList<>();
    private HttpServer http;

    /** Area handler classes, one line each. */
    private void registerApis() {
        new CoreApi().register(this);
        new ContactsApi().register(this);
        new BlacklistApi().register(this);
        new ReportsApi().register(this);
        new MarksApi().register(this);
        new NotesApi().register(this);
        new NotificationsApi().register(this);
        new ServicesApi().register(this);
        new WebdavApi().register(this);
        new SearchApi().register(this);
        new VersionApi().register(this);
        new ForumsApi().register(this);
        new RegistrationApi().register(this);
        new CommunitiesApi().register(this);
        new MessagesApi().register(this);
    }

    /**
     * Adds a request handler. A path ending with "/" matches every path under it; method "*"
     * matches any method. The first match wins, in registration order.
     */
    public void route(String method, String path, Route route) {
        routes.add(new Entry(method, path, route));
    }

    public Store store() {
        return store;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Base URL of the running server, e.g. http://127.0.0.1:8080 */
    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free one) and returns it. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.registerApis();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::dispatch);
        server.http.setExecutor(Executors.newFixedThreadPool(4));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        System.out.println("StubServer listening on " + server.url());
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    headers.put(e.getKey(), e.getValue().get(0));
                }
            }
            Request request = new Request(exchange.getRequestMethod(), path,
                    parseParams(exchange.getRequestURI().getRawQuery()), headers,
                    readAll(exchange.getRequestBody()));
            Route route = null;
            for (Entry entry : routes) {
                if (entry.matches(request.method, path)) {
                    route = entry.route;
                    break;
                }
            }
            if (route == null) {
                response = Response.error(404, "no handler for " + request.method + " " + path);
            } else {
                Object result = route.handle(request);
                response = result instanceof Response ? (Response) result : Response.json(200, result);
            }
        } catch (Exception ex) {
            response = Response.error(500, String.valueOf(ex));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static Map<String, String> parseParams(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
