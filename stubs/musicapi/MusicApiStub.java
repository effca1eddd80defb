/*
 * Stand-in for the music API server, which can't be had here: answers method/wall.get and
 * method/audio.get from a data file and serves each song's file at the url it returns.
 * Data file lines (see sample.txt):
 *   audio <id> <owner_id> <duration> <artist>|<title>|<the file's text>
 *   post <owner_id> <audio id> ...        (a wall post with those songs attached, in wall order)
 * Run: java stubs/musicapi/MusicApiStub.java stubs/sample.txt 8080
 */
package musicapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class MusicApiStub {

    private final Map<String, String[]> audio = new LinkedHashMap<>();
    private final List<String[]> posts = new ArrayList<>();
    private final HttpServer server;

    public MusicApiStub(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (line.startsWith("audio ")) {
                String[] fields = line.split(" ", 5);
                audio.put(fields[1], fields);
            } else if (line.startsWith("post ")) {
                posts.add(line.split(" "));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/method/", this::method);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The base url to set as the app's "api_url". */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/method/";
    }

    public void stop() {
        server.stop(0);
    }

    private void method(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String owner = query.get("owner_id");
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        List<String> items = new ArrayList<>();
        int count;
        // Only owner_id is checked here. access_token and the API version are never read, so this
        // stub answers requests that the real API would refuse for lacking them.
        if (owner == null) {
            send(exchange, 200, error(100, "One of the parameters specified was missing or invalid: owner_id is undefined"));
            return;
        } else if (name.equals("wall.get")) {
            List<String[]> wall = posts.stream().filter(post -> post[1].equals(owner)).collect(Collectors.toList());
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            // Count gets no upper bound here, unlike the real wall.get, which allows at most 100
            // posts per call. A large count returns every post from offset onward.
            int end = Math.min(wall.size(), offset + Integer.parseInt(query.getOrDefault("count", "20")));
            for (int i = offset; i < end; i++) {
                StringJoiner attachments = new StringJoiner(",");
                for (int j = 2; j < wall.get(i).length; j++) {
                    attachments.add("{\"type\":\"audio\",\"audio\":" + json(audio.get(wall.get(i)[j]), files) + "}");
                }
                items.add("{\"id\":" + (wall.size() - i) + ",\"owner_id\":" + owner + ",\"attachments\":[" + attachments + "]}");
            }
            count = wall.size();
        } else if (name.equals("audio.get")) {
            audio.values().stream().filter(song -> song[2].equals(owner)).forEach(song -> items.add(json(song, files)));
            count = items.size();
        } else {
            send(exchange, 200, error(3, "Unknown method passed"));
            return;
        }
        send(exchange, 200, "{\"response\":{\"count\":" + count + ",\"items\":[" + String.join(",", items) + "]}}");
    }

    private void file(HttpExchange exchange) throws IOException {
        String[] song = audio.get(exchange.getRequestURI().getPath().replaceAll("^/files/|\\.mp3$", ""));
        if (song == null) {
            send(exchange, 404, "");
        } else {
            send(exchange, 200, song[4].split("\\|", 3)[2]);
        }
    }

    private static String json(String[] song, String files) {
        String[] text = song[4].split("\\|", 3);
        return "{\"id\":" + song[1] + ",\"owner_id\":" + song[2] + ",\"artist\":" + quote(text[0]) + ",\"title\":" + quote(text[1])
                + ",\"duration\":" + song[3] + ",\"url\":\"" + files + song[1] + ".mp3\"}";
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + quote(message) + "}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        MusicApiStub stub = new MusicApiStub(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("music API stand-in at " + stub.url());
    }
}
