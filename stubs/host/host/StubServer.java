/*
 * Stand-in for the servers that the code's URLs name (app list, message, stats, icon and apk
 * hosts): one local HTTP server that the JVM reaches as its http proxy, so each request arrives
 * in proxy form and is dispatched on its host and path. Files come from stubs/host/data/<host>/<path>
 * (the message page too); the stats servers record each report and answer a BaseResponse.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final File DATA = new File("stubs/host/data");
    /** hosts switched off: the proxy answers 502 for them */
    public static final Set<String> off = ConcurrentHashMap.newKeySet();
    /** every request that arrived: "host path?query" followed by its body, if any */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = uri.getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            requests.add(host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + (body.isEmpty() ? "" : "\n" + body));
            if (off.contains(host)) {
                send(ex, 502, new byte[0]);
                return;
            }
            // the stats servers (msgtj, errtj): the request is recorded above, the answer is a BaseResponse;
            // the message page (apinew.message.example/v9/mlst) is a data file like any other
            if (host.equals("sm.stats.example") && (path.equals("/mdata/msgtj") || path.equals("/mdata/errtj"))) {
                send(ex, 200, "{\"code\":0}".getBytes("UTF-8"));
                return;
            }
            File file = new File(new File(DATA, host), path);
            if (!file.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            sendFile(ex, file);
        } finally {
            ex.close();
        }
    }

    /** the whole file, or the part that a "Range: bytes=a-b" header asks for (206) */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Long.parseLong(parts[0].trim());
            if (!parts[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(parts[1].trim()));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] data = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(data);
        }
        send(ex, code, data);
    }

    public static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
