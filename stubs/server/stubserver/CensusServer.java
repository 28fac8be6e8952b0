// Stand-in for the census app's server, which cannot be had here: a small JDK HTTP server on localhost.
// It answers the app's four calls from what it was sent while it runs (nothing is saved to disk).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CensusServer {
    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> people = new HashMap<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();

    public CensusServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/android/", this::handle);
    }

    /** Starts the server and returns its address, for -Dswakulasali.server. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The people that user has sent, each as the fields the app posted. */
    public synchronized List<Map<String, String>> people(String user) {
        return people.computeIfAbsent(user, k -> new ArrayList<>());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        List<Map<String, String>> sent = people(q.getOrDefault("user_id", ""));
        String path = exchange.getRequestURI().getPath(), type = "text/plain", body;
        if (path.equals("/android/sali_data_check.ashx")) {
            type = "application/json";
            body = "[{\"label\":\"" + (sent.isEmpty() ? "No" : "Yes") + "\"}]";
        } else if (path.equals("/android/sali_profile")) {
            body = "Sucess";
            for (Map<String, String> person : sent) {
                if (person.get("fname").equalsIgnoreCase(q.get("fname")) && person.get("dob").equals(q.get("dob"))) {
                    body = "Exists";
                }
            }
            if (body.equals("Sucess")) {
                sent.add(q);
            }
        } else if (path.equals("/android/swakula_sali_feedback")) {
            feedback.add(q);
            body = "Sucess";
        } else if (path.equals("/android/sali_census_data")) {
            type = "text/html; charset=utf-8";
            StringBuilder page = new StringBuilder("<html><body><h3>" + html(q.get("user_id")) + "</h3><table>"
                    + "<tr><th>Name</th><th>Surname</th><th>Gender</th><th>Date of birth</th><th>City</th></tr>");
            for (Map<String, String> p : sent) {
                page.append("<tr><td>").append(html(p.get("fname") + " " + p.get("lname")))
                        .append("</td><td>").append(html(p.get("surname")))
                        .append("</td><td>").append(html(p.get("gender")))
                        .append("</td><td>").append(html(p.get("dob")))
                        .append("</td><td>").append(html(p.get("city"))).append("</td></tr>");
            }
            body = page.append("</table></body></html>").toString();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
