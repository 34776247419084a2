// Stand-in for the app's server (not the real one), for tests and tries on this machine.
// Start: java stubs/WeatherServer.java PORT PLACES.json VERSION [LABEL]   (PORT 0: any free port)
// Serves /weather/version.php with the given version and label, and /weather/forecast.php?q=PLACE
// with that place's object from the JSON array in PLACES.json (404 for an unknown place).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {
    public static void main(String[] a) throws Exception {
        String version = a[2], label = a.length > 3 ? a[3] : "";
        // Each flat {...} object of the array, under its "place" name
        Map<String, String> places = new HashMap<>();
        Matcher m = Pattern.compile("\\{[^{}]*\"place\"\\s*:\\s*\"([^\"]*)\"[^{}]*\\}").matcher(Files.readString(Path.of(a[1])));
        while (m.find()) places.put(m.group(1).toLowerCase(), m.group());
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/weather/version.php", x -> send(x, "{\"version\": \"" + version + "\", \"label\": \"" + label + "\"}"));
        s.createContext("/weather/forecast.php", x -> {
            Matcher q = Pattern.compile("(?:^|&)q=([^&]*)").matcher(String.valueOf(x.getRequestURI().getRawQuery()));
            send(x, q.find() ? places.get(URLDecoder.decode(q.group(1), StandardCharsets.UTF_8).trim().toLowerCase()) : null);
        });
        s.start();
        System.out.println("http://127.0.0.1:" + s.getAddress().getPort() + "/weather/");
    }

    /** Answers 200 with the body, or 404 without one */
    static void send(HttpExchange x, String body) throws java.io.IOException {
        byte[] b = (body == null ? "{\"error\": \"unbekannter Ort\"}" : body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.getResponseHeaders().set("Access-Control-Allow-Origin", "*");   // the page runs on another origin
        x.sendResponseHeaders(body == null ? 404 : 200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
