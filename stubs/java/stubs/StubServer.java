package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the reader's servers at api.vendor.example, which can't be had: an HTTP server on
 * 127.0.0.1:80 (stubs/hosts maps the host there) that serves from the files under a data folder,
 * stubs/data:
 * <ul>
 * <li>/service: POST do=get_unid gives each uuid its number; GET do=nov.open or do=delete_download
 * with an m_id are notices;</li>
 * <li>/chapters?book_id=ID&amp;begin=N: the chapters of files/books/ID/ numbered above N, each
 * titled by its first line;</li>
 * <li>/files/: chapter files and covers;</li>
 * <li>/report: resource error reports;</li>
 * <li>/reader/android.xml: the version in reader/version; the rest of /reader/ and /update/: the
 * files there (release notes and placeholder APKs, which carry no signature).</li>
 * </ul>
 * Anything else is a 404. Every request is kept, with its query and form parameters.
 */
public class StubServer {
    public static final String FILES = "http://api.vendor.example/files/";

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    private final File mData;
    private final Map<String, Integer> mUnids = new HashMap<String, Integer>();
    private final List<Request> mRequests = new ArrayList<Request>();
    private HttpServer mServer;

    public StubServer(File data) {
        mData = data;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The requests made so far to the path. */
    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<Request>();
        for (Request request : mRequests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                mRequests.add(new Request(exchange.getRequestMethod(), path, params));
            }
            if (path.equals("/service")) {
                service(exchange, params);
            } else if (path.equals("/chapters")) {
                chapters(exchange, params);
            } else if (path.equals("/report") && params.containsKey("m_id")) {
                send(exchange, 200, "ok");
            } else if (path.equals("/reader/android.xml")) {
                String version = read(new File(mData, "reader/version")).trim();
                send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><version appVer=\""
                        + version + "\"/>");
            } else if (path.startsWith("/files/") || path.startsWith("/reader/")
                    || path.startsWith("/update/")) {
                file(exchange, path);
            } else {
                send(exchange, 404, "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void service(HttpExchange exchange, Map<String, String> params) throws IOException {
        String command = params.get("do");
        String uuid = params.get("uuid");
        if ("get_unid".equals(command) && uuid != null) {
            int unid;
            synchronized (mUnids) {
                Integer known = mUnids.get(uuid);
                unid = known != null ? known : 1001 + mUnids.size();
                mUnids.put(uuid, unid);
            }
            send(exchange, 200, String.valueOf(unid));
        } else if (("nov.open".equals(command) || "delete_download".equals(command))
                && params.containsKey("m_id")) {
            send(exchange, 200, "ok");
        } else {
            send(exchange, 400, "bad request");
        }
    }

    private void chapters(HttpExchange exchange, Map<String, String> params) throws IOException {
        String book = params.get("book_id");
        int begin = Integer.parseInt(params.getOrDefault("begin", "0"));
        TreeMap<Integer, String> chapters = new TreeMap<Integer, String>();
        File[] files = book == null ? null : new File(mData, "files/books/" + book).listFiles();
        if (files != null) {
            for (File file : files) {
                int order = Integer.parseInt(file.getName().replace(".txt", ""));
                if (order > begin) {
                    chapters.put(order, read(file).split("\n", 2)[0].trim());
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"MirrorList\":[\"" + FILES + "\"],\"data\":[");
        for (Map.Entry<Integer, String> chapter : chapters.entrySet()) {
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            json.append("{\"chapter_order\":").append(chapter.getKey())
                    .append(",\"chapter_title\":\"").append(escape(chapter.getValue()))
                    .append("\",\"chapter_file\":\"books/").append(book).append('/')
                    .append(chapter.getKey()).append(".txt\"}");
        }
        send(exchange, 200, json.append("]}").toString());
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        File file = new File(mData, path.startsWith("/files/") ? path.substring(1) : path);
        if (!file.isFile() || path.contains("..")) {
            send(exchange, 404, "not found");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
