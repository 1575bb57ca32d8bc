/* Stand-in for the benchmark vendor's result server (lib's /Misc/Submit Url): plain Java SE.
 * Takes GET <any path>?querysource=...&benchmark=<url-safe base64 of gzip XML>, decodes it (gzip checks
 * CRC and length), keeps the XML, answers 200 with the result page's URL as the first line of the body,
 * and serves that page at /result/<n>. Runs point the product's host name here with -Dhttp.proxyHost/Port
 * or a hosts file. Usage: java -cp stubs.jar stubs.ResultServer [port] */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ResultServer {
    private final HttpServer server;
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    public ResultServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The XML documents received so far, in order. */
    public List<String> results() {
        return results;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String benchmark = parameter(query, "benchmark");
        if (benchmark != null) {
            String xml;
            try {
                xml = decode(benchmark);
            } catch (IOException | IllegalArgumentException e) {
                reply(exchange, 400, "text/plain", "Bad benchmark data: " + e + "\n");
                return;
            }
            results.add(xml);
            String host = exchange.getRequestHeaders().getFirst("Host");
            String page = "http://" + host + "/result/" + results.size();
            System.out.println("ResultServer: result " + results.size() + " from " + parameter(query, "querysource")
                    + ", " + xml.length() + " characters of XML; page " + page);
            reply(exchange, 200, "text/plain", page + "\n");
        } else if (path.startsWith("/result/")) {
            int n;
            try {
                n = Integer.parseInt(path.substring(8));
            } catch (NumberFormatException e) {
                n = 0;
            }
            if (n < 1 || n > results.size()) {
                reply(exchange, 404, "text/plain", "No such result\n");
            } else {
                reply(exchange, 200, "text/xml; charset=ISO-8859-1", results.get(n - 1));
            }
        } else {
            reply(exchange, 404, "text/plain", "Not found\n");
        }
    }

    /** Undoes Submit: url-safe base64 ('-' '_' '.' for '+' '/' '='), then gzip (CRC and length checked). */
    static String decode(String benchmark) throws IOException {
        String base64 = benchmark.replace('-', '+').replace('_', '/').replace('.', '=');
        byte[] gzip = Base64.getMimeDecoder().decode(base64);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) xml.write(buffer, 0, n);
            return new String(xml.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    static String parameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ResultServer server = new ResultServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ResultServer listening on 127.0.0.1:" + server.port());
    }
}
