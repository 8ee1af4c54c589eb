/*
 * Stand-in for the app's link server, which can't be had here: a small working replacement.
 * Takes POST /api/link with {"package": ..., "lang": ...} and answers JSON with up to three apps
 * of the catalogue below that are not the asking package, as titleN and linkN (the package id),
 * each title in the asker's language where the catalogue has it, else in English.
 * Run: java stubs/LinkServer.java PORT  (listens on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkServer {

    /** Package id, English title, then language code and title pairs. */
    private static final String[][] CATALOGUE = {
            {"marla.calculator", "Marla Calculator", "ur", "مرلہ کیلکولیٹر"},
            {"unit.converter", "Unit Converter", "ur", "یونٹ کنورٹر"},
            {"zakat.calculator", "Zakat Calculator", "ur", "زکوٰۃ کیلکولیٹر"},
            {"qibla.compass", "Qibla Compass", "fr", "Boussole Qibla"},
            {"prayer.times", "Prayer Times", "ur", "نماز کے اوقات"},
    };

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/link", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String asker = field(request, "package");
            String lang = field(request, "lang").split("_")[0];
            StringBuilder reply = new StringBuilder("{");
            int n = 0;
            for (String[] app : CATALOGUE) {
                if (n == 3 || app[0].equals(asker)) {
                    continue;
                }
                String title = app[1];
                for (int i = 2; i + 1 < app.length; i += 2) {
                    if (app[i].equals(lang)) {
                        title = app[i + 1];
                    }
                }
                n++;
                reply.append(n > 1 ? "," : "").append("\"title").append(n).append("\":\"").append(title)
                        .append("\",\"link").append(n).append("\":\"").append(app[0]).append('"');
            }
            byte[] body = reply.append('}').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("link server on 127.0.0.1:" + args[0]);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
}
