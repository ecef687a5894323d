// Stand-in for the public-IP web service: an HTTP server on 127.0.0.1 that answers each GET with
// {"ip":"<the caller's address as this server sees it>"} as JSON.
package publicip;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PublicIpServer {
    /** Starts the server on a free port. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Gives the caller's loopback address, never a public one, and ignores the query
            // string.
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = ("{\"ip\":\"" + ip + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
