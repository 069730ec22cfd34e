// Stand-in for Mojang's two web services (the profile service and the session server), which are
// not reached from here. It answers from a small data file of players, one a line:
// name<TAB>id (32 hex digits)<TAB>textures value<TAB>textures signature.
// Run: java stubs/mojangweb/MojangWebStub.java <port> stubs/mojangweb/players.tsv
package mojangweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public class MojangWebStub {

    /**
     * Serves GET /users/profiles/minecraft/&lt;name&gt; and GET /session/minecraft/profile/&lt;id&gt; on
     * the loopback port (0 picks a free one); a name or id it does not hold gets 204.
     */
    public static HttpServer start(int port, Path data) throws IOException {
        List<String[]> players = Files.readAllLines(data, StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isBlank())
                .map(line -> line.split("\t"))
                .collect(Collectors.toList());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> {
            String name = last(exchange).toLowerCase(Locale.ROOT);
            Optional<String[]> player = players.stream().filter(p -> p[0].toLowerCase(Locale.ROOT).equals(name)).findFirst();
            answer(exchange, player.map(p -> "{\"id\":\"" + p[1] + "\",\"name\":\"" + p[0] + "\"}"));
        });
        server.createContext("/session/minecraft/profile/", exchange -> {
            String id = last(exchange);
            Optional<String[]> player = players.stream().filter(p -> p[1].equalsIgnoreCase(id)).findFirst();
            answer(exchange, player.map(p -> "{\"id\":\"" + p[1] + "\",\"name\":\"" + p[0] + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                    + p[2] + "\",\"signature\":\"" + p[3] + "\"}]}"));
        });
        server.start();
        return server;
    }

    private static String last(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void answer(HttpExchange exchange, Optional<String> json) throws IOException {
        if (json.isEmpty()) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] body = json.get().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Mojang web stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
