// Stand-in for the ad config server, an ad service that is not rebuilt: a small HTTP server on
// this machine's loopback. It undoes the client's encoding of each request (Base64, then URL
// encoding), answers api=adconf with a config file and prints every request: the config requests and the
// reports (api=adevent, logupc).
// Run: java stubs/server/configserver/ConfigServer.java [port] [config file]
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ConfigServer {
    /** The port and path of NativeConstants' default address. */
    static final int DEFAULT_PORT = 8765;
    static final String PATH = "/adconfig";

    private final HttpServer server;
    private final Path config;
    private final Consumer<Map<String, String>> requests;

    public ConfigServer(int port, Path config, Consumer<Map<String, String>> requests) throws IOException {
        this.config = config;
        this.requests = requests;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        byte[] reply = new byte[0];
        try {
            Map<String, String> pairs = decode(exchange.getRequestBody().readAllBytes());
            String api = pairs.get("api");
            requests.accept(pairs);
            if ("adconf".equals(api)) {
                String json = Files.readString(config);
                reply = Base64.getEncoder().encode(URLEncoder.encode(json, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
                status = 200;
            } else if ("adevent".equals(api) || "logupc".equals(api)) {
                status = 200;
            }
        } catch (IllegalArgumentException notEncoded) {
            // not Base64, or not URL encoding: 400
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static Map<String, String> decode(byte[] body) {
        String query = URLDecoder.decode(new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return pairs;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path config = Path.of(args.length > 1 ? args[1] : "stubs/adconfig.json");
        ConfigServer server = new ConfigServer(port, config, System.out::println);
        System.out.println("config server on http://127.0.0.1:" + server.port() + PATH + ", config " + config);
    }
}
