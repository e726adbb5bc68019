package rankings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

// Stand-in for the rankings web API: serves a rankings file on this machine, read afresh on each request.
//   java -cp CLASSPATH rankings.RankingsServer FILE [PORT]
public final class RankingsServer {
    public static final String PATH = "/api/rankings/overall";
    private static final int DEFAULT_PORT = 11589;

    private RankingsServer() {
    }

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[0]);
        HttpServer server = start(file, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("Serving " + file + " at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    /** Answers GET PATH with the file (500 while it cannot be read) and any other path with 404; port 0 picks one. */
    public static HttpServer start(Path file, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!PATH.equals(exchange.getRequestURI().getPath())) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body;
                try {
                    body = Files.readAllBytes(file);
                } catch (IOException exception) {
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        return server;
    }
}
