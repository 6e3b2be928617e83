// Plain stand-in for the signage management server that commands the players (it is not rebuilt here). It serves the
// channel, update and other files of a folder by GET, and stores each POSTed status report in <folder>/reports/.
// With a user and password every request needs HTTP Basic authentication (challenged with 401, as the player's
// Apache HttpClient sends credentials only after a challenge). Bound to 127.0.0.1 only.
// Run: java stubs/server/ManagementServer.java <folder> <port> [user password]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ManagementServer {
    /** Body answered to a stored report: a well-formed XML document, which ReportService needs to count it sent. */
    private static final byte[] REPORT_REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report_received/>\n"
            .getBytes(StandardCharsets.UTF_8);

    private ManagementServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java stubs/server/ManagementServer.java <folder> <port> [user password]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]),
                args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving folder on 127.0.0.1:port (0 = any free port); user null = no authentication. Stop it with stop(0). */
    public static HttpServer start(File folder, int port, String user, String password) throws IOException {
        final File root = folder.getCanonicalFile();
        final File reports = new File(root, "reports");
        final AtomicInteger counter = new AtomicInteger();
        final String expected = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (HttpExchange ex = exchange) {
                String method = ex.getRequestMethod();
                String path = ex.getRequestURI().getPath();
                System.out.println(method + " " + ex.getRequestURI());
                if (expected != null && !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"management\"");
                    ex.sendResponseHeaders(401, -1);
                } else if ("GET".equals(method)) {
                    File file = new File(root, path).getCanonicalFile();
                    if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    // A declared length is needed: the player refuses a size-limited download without one.
                    ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else if ("POST".equals(method)) {
                    String name = String.format("report-%04d-%d", counter.incrementAndGet(), System.currentTimeMillis());
                    reports.mkdirs();
                    try (InputStream in = ex.getRequestBody()) {
                        Files.copy(in, new File(reports, name + ".xml").toPath());
                    }
                    // The request line and headers (Content-Type, X-DSM-NTB-Serial, ...) go to a sibling file.
                    StringBuilder head = new StringBuilder(method + " " + ex.getRequestURI() + "\n");
                    for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                        for (String value : h.getValue()) {
                            head.append(h.getKey()).append(": ").append(value).append('\n');
                        }
                    }
                    Files.write(new File(reports, name + ".headers").toPath(), head.toString().getBytes(StandardCharsets.UTF_8));
                    ex.getResponseHeaders().set("Content-Type", "text/xml");
                    ex.sendResponseHeaders(200, REPORT_REPLY.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(REPORT_REPLY);
                    }
                } else {
                    ex.sendResponseHeaders(405, -1);
                }
            }
        });
        server.start();
        return server;
    }
}
