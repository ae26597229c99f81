// Stand-in for the Plot Projects server of the location SDK (com.calravik), which can't be had: a small HTTP server
// on this machine's loopback address. It answers PUT storeEventsAndLoadNotifications with the notification rules of
// its data folder (stubs/plotserver/data/notifications.json) and PUT storeEvents, keeps the events of both, and
// checks HTTP Basic auth: an empty user and the API key as password. Bodies are the JSON of the SDK's JsonEncoder
// and ResponseParser: the Java field names, absent values as null, dates as milliseconds. Run: see README
// ("Plot server stand-in").
package plotserver.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class PlotServer implements HttpHandler {

    private final File data;
    private final String authorization;
    private final HttpServer server;
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());

    public PlotServer(File data, int port, String apiKey) throws IOException {
        this.data = data;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((":" + apiKey).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        File data = new File(args.length > 1 ? args[1] : "stubs/plotserver/data");
        String apiKey = args.length > 2 ? args[2] : "plot-api-key";
        PlotServer server = new PlotServer(data, port, apiKey);
        server.start();
        System.out.println("Plot server stand-in at http://localhost:" + port + " (plot_base_url), API key " + apiKey + ", data " + data);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events received, in order: id, type, data, delta (their age in seconds when sent). */
    public List<JsonObject> getEvents() {
        return events;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean load = path.equals("/storeEventsAndLoadNotifications");
            if (!exchange.getRequestMethod().equals("PUT") || !(load || path.equals("/storeEvents"))) {
                send(exchange, 404, answer(false, "No such call: " + path, "not_found"));
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, answer(false, "Wrong API key", "unauthorized"));
            } else {
                JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement event : body.getAsJsonArray("events")) {
                    events.add(event.getAsJsonObject());
                }
                JsonObject answer = answer(true, null, null);
                if (load) {
                    JsonObject result = new JsonObject();
                    result.add("notifications", read("notifications.json"));
                    answer.add("data", result);
                }
                send(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, answer(false, String.valueOf(e), "server_error"));
        } finally {
            exchange.close();
        }
    }

    private static JsonObject answer(boolean success, String message, String errorType) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("message", message);
        answer.addProperty("errorType", errorType);
        return answer;
    }

    private JsonArray read(String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
