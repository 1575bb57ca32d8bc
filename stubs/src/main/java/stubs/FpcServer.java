/* Stand-in for FPC Bench's two servers (BraroTia): downloads.example, the vendor's download host
 * (update check, NetMeter's download and upload), and www.benchvendor.example, the ranking that takes the
 * uploaded results. Plain Java SE; one HTTP server (reached as the MIDlet's HTTP proxy, -Dhttp.proxyHost/Port)
 * and NetMeter's socket listener on port 1080 (reached through a hosts file, -Djdk.net.hosts.file=stubs/hosts).
 *   GET  /FPC/update.txt   the update file given on the command line, read at each request
 *   GET  /FPC/netmeter.bin DOWNLOAD_SIZE bytes, paced at LINK_RATE as a slow mobile link would
 *   POST /FPC/upload       reads the upload at LINK_RATE, counts its bytes
 *   POST /FPC/results      keeps and prints the form fields that arrived
 *   socket 1080            reads NetMeter's HTTP/1.0 request, answers /FPC/netmeter.bin as above, then closes
 * Usage: java -cp stubs.jar stubs.FpcServer <http port> <update file> */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FpcServer {
    /** NetMeter's socket port (socket://downloads.example:1080). */
    public static final int SOCKET_PORT = 1080;
    /** Bytes of the NetMeter download: 20 of NetMeter's 10 KB gauge steps. */
    public static final int DOWNLOAD_SIZE = 200 * 1024;
    /** Bytes per second both ways: the download lasts about 2 s, NetMeter's 100 KB upload about 1 s. */
    public static final int LINK_RATE = 100 * 1024;

    private final HttpServer server;
    private final ServerSocket socketServer;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Path updateFile;
    private final List<String> downloads = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> uploads = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Map<String, String>> results = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public FpcServer(int httpPort, Path updateFile) throws IOException {
        this.updateFile = updateFile;
        socketServer = new ServerSocket();
        socketServer.setReuseAddress(true);
        socketServer.bind(new InetSocketAddress("127.0.0.1", SOCKET_PORT));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(workers);
        server.start();
        Thread acceptor = new Thread(this::acceptSockets, "FpcServer socket " + SOCKET_PORT);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One line per NetMeter download: "http|socket <bytes sent> of <DOWNLOAD_SIZE>". */
    public List<String> downloads() {
        return downloads;
    }

    /** The byte counts of the uploads received. */
    public List<Integer> uploads() {
        return uploads;
    }

    /** The form fields of each result upload, in order. */
    public List<Map<String, String>> results() {
        return results;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() throws IOException {
        socketServer.close();
        server.stop(0);
        workers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/FPC/update.txt") && method.equals("GET")) {
            try {
                byte[] text = Files.readAllBytes(updateFile);
                log("update.txt: " + text.length + " bytes");
                reply(exchange, 200, text);
            } catch (NoSuchFileException e) {
                reply(exchange, 404, ("No update file " + updateFile + "\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        } else if (path.equals("/FPC/netmeter.bin") && method.equals("GET")) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, DOWNLOAD_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                sendDownload("http", out);
            }
        } else if (path.equals("/FPC/upload") && method.equals("POST")) {
            int count = 0;
            long start = System.currentTimeMillis();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    count += n;
                    pace(start, count);
                }
            }
            uploads.add(count);
            log("upload: " + count + " bytes");
            reply(exchange, 200, ("Received " + count + " bytes\n").getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/FPC/results") && method.equals("POST")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : new String(body.toByteArray(), StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            if (fields.isEmpty()) {
                reply(exchange, 400, "No results\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            results.add(fields);
            log("results " + results.size() + ": " + fields);
            reply(exchange, 200, ("Results " + results.size() + " received\n").getBytes(StandardCharsets.ISO_8859_1));
        } else {
            reply(exchange, 404, "Not found\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private void acceptSockets() {
        while (!socketServer.isClosed()) {
            try {
                Socket socket = socketServer.accept();
                workers.execute(() -> serveSocket(socket));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                // closed by stop()
            }
        }
    }

    /** NetMeter's socket download: an HTTP/1.0 request (request line, headers, blank line), an HTTP/1.0 answer, then close. */
    private void serveSocket(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            while (!readLine(in).isEmpty()) {
                // headers: Host
            }
            OutputStream out = s.getOutputStream();
            String[] parts = requestLine.split(" ");
            if (parts.length >= 2 && parts[0].equals("GET") && parts[1].equals("/FPC/netmeter.bin")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + DOWNLOAD_SIZE + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                sendDownload("socket", out);
            } else {
                log("socket: bad request " + requestLine);
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            log("socket: " + e);
        }
    }

    /** Writes DOWNLOAD_SIZE bytes at LINK_RATE; records how many went out before the client closed. */
    private void sendDownload(String kind, OutputStream out) throws IOException {
        byte[] block = new byte[2048];
        int sent = 0;
        long start = System.currentTimeMillis();
        try {
            while (sent < DOWNLOAD_SIZE) {
                int n = Math.min(block.length, DOWNLOAD_SIZE - sent);
                out.write(block, 0, n);
                out.flush();
                sent += n;
                pace(start, sent);
            }
        } finally {
            downloads.add(kind + " " + sent + " of " + DOWNLOAD_SIZE);
            log("download over " + kind + ": " + sent + " of " + DOWNLOAD_SIZE + " bytes in " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /** Sleeps until bytes have taken as long as LINK_RATE allows since start. */
    private static void pace(long start, int bytes) throws IOException {
        long due = start + bytes * 1000L / LINK_RATE - System.currentTimeMillis();
        if (due > 0) {
            try {
                Thread.sleep(due);
            } catch (InterruptedException e) {
                throw new IOException("stopped");
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("request ended early: " + line);
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String line) {
        System.out.println("FpcServer: " + line);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java -cp stubs.jar stubs.FpcServer <http port> <update file>");
            System.exit(2);
        }
        FpcServer server = new FpcServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("FpcServer: HTTP on 127.0.0.1:" + server.port() + ", NetMeter socket on 127.0.0.1:" + SOCKET_PORT
                + ", update file " + args[1]);
    }
}
