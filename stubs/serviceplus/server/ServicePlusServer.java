// Stand-in for the ServicePlus v5 backend, which can't be had: a small HTTP server on this machine's loopback
// address that answers the app's calls from a data folder (stubs/serviceplus/data): config, check_access, the
// library of the session token that asks, issues, subscription products, categories, download_complete,
// device registration, the issue .mib zips (with Range requests; also as issues/<id>/content, the legacy
// migration's URL; only to a session token entitled to the issue, else 403), images and the token's My Account
// page. Purchase and receipt calls answer "not verified". Run: see README ("ServicePlus stand-in").
package serviceplus.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServicePlusServer implements HttpHandler {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File data;
    private final HttpServer server;
    private final List<String> completedDownloads = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> registrationIds = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ServicePlusServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File data = new File(args.length > 1 ? args[1] : "stubs/serviceplus/data");
        ServicePlusServer server = new ServicePlusServer(data, port);
        server.start();
        System.out.println("ServicePlus stand-in at " + server.getBaseUrl() + " (service_plus_url), data " + data);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** "issueId/mibId/sessionToken" of each download_complete received. */
    public List<String> getCompletedDownloads() {
        return completedDownloads;
    }

    public List<String> getRegistrationIds() {
        return registrationIds;
    }

    /** "METHOD path" of each request received, in order. */
    public List<String> getRequests() {
        return requests;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            if (path.startsWith("/v5/")) {
                api(exchange, exchange.getRequestMethod(), path.substring(4), query(exchange));
            } else if (path.startsWith("/mibs/") && path.endsWith(".mib")) {
                sendContent(exchange, path.substring(6, path.length() - 4));
            } else if (path.startsWith("/images/")) {
                File image = new File(data, path.substring(1));
                send(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0], "image/png");
            } else if (path.equals("/my_account")) {
                send(exchange, 200, myAccount(query(exchange).get("session_token")).getBytes(StandardCharsets.UTF_8), "text/html");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("config")) {
            sendJson(exchange, 200, read("config.json"));
        } else if (method.equals("GET") && path.equals("config/check_access")) {
            sendJson(exchange, 200, read("check_access.json"));
        } else if (method.equals("GET") && path.equals("library")) {
            sendJson(exchange, 200, library(query.get("session_token")));
        } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("issues")) {
            sendJson(exchange, 200, withIds(read("issues.json").getAsJsonArray(), parts[1]));
        } else if (!method.equals("POST") && parts.length == 3 && parts[0].equals("issues") && parts[2].equals("content")) {
            sendContent(exchange, parts[1]);
        } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("subscription_products")) {
            sendJson(exchange, 200, withIds(read("subscription_products.json").getAsJsonArray(), parts[1]));
        } else if (method.equals("GET") && path.equals("categories")) {
            sendJson(exchange, 200, read("categories.json"));
        } else if (method.equals("POST") && parts.length == 5 && parts[0].equals("issues") && parts[4].equals("download_complete")) {
            completedDownloads.add(parts[1] + "/" + parts[3] + "/" + query.get("session_token"));
            sendJson(exchange, 200, new JsonObject());
        } else if (method.equals("PUT") && path.equals("device")) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            registrationIds.add(body.get("registration_id").getAsString());
            sendJson(exchange, 200, new JsonObject());
        } else if (method.equals("POST") && (path.startsWith("markets/amazon/") || path.startsWith("purchases"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "not verified");
            sendJson(exchange, 403, error);
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    /** An issue's .mib zip, to a session token that the issue is free or entitled to; else 403. */
    private void sendContent(HttpExchange exchange, String id) throws IOException {
        if (!id.matches("\\d+") || !entitled(query(exchange).get("session_token"), new JsonArray(), new JsonArray()).contains(Long.valueOf(id))) {
            send(exchange, 403, "not entitled".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        sendRanged(exchange, zip(new File(data, "mibs/" + id)), "application/zip");
    }

    /** The token's account page: its issues and subscriptions with their expiry. */
    private String myAccount(String sessionToken) {
        JsonObject account = account(sessionToken);
        if (account == null) {
            return "<html><body><h1>My Account</h1><p>No account for this session token.</p></body></html>";
        }
        StringBuilder page = new StringBuilder("<html><body><h1>My Account</h1><h2>Issues</h2><ul>");
        for (JsonElement entitlement : account.getAsJsonArray("entitlements")) {
            page.append("<li>").append(title("issues.json", entitlement.getAsJsonObject().get("issue_id")))
                    .append(", expires ").append(entitlement.getAsJsonObject().get("expires_at").getAsString()).append("</li>");
        }
        page.append("</ul><h2>Subscriptions</h2><ul>");
        for (JsonElement subscription : account.getAsJsonArray("subscriptions")) {
            page.append("<li>").append(title("subscription_products.json", subscription.getAsJsonObject().get("id")))
                    .append(", expires ").append(subscription.getAsJsonObject().get("expires_at").getAsString()).append("</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    private String title(String products, JsonElement id) {
        JsonArray found = withIds(read(products).getAsJsonArray(), id.getAsString());
        return found.size() > 0 ? found.get(0).getAsJsonObject().get("title").getAsString() : id.getAsString();
    }

    private JsonObject account(String sessionToken) {
        return sessionToken == null ? null : read("accounts.json").getAsJsonObject().getAsJsonObject(sessionToken);
    }

    /** The library as the token's account sees it: entitlements split by expiry, active subscriptions and their issues. */
    private JsonObject library(String sessionToken) {
        JsonObject library = read("library.json").getAsJsonObject();
        library.remove("free_issues");
        JsonArray expired = new JsonArray();
        JsonArray activeSubscriptions = new JsonArray();
        Set<Long> entitled = entitled(sessionToken, expired, activeSubscriptions);
        JsonArray availableIssues = new JsonArray();
        for (JsonElement issue : read("issues.json").getAsJsonArray()) {
            availableIssues.add(issue.getAsJsonObject().get("id"));
        }
        JsonArray availableSubscriptions = new JsonArray();
        for (JsonElement product : read("subscription_products.json").getAsJsonArray()) {
            if (product.getAsJsonObject().get("available").getAsBoolean()) {
                availableSubscriptions.add(product.getAsJsonObject().get("id"));
            }
        }
        JsonArray entitlements = new JsonArray();
        for (Long id : entitled) {
            entitlements.add(id);
        }
        JsonObject categories = new JsonObject();
        for (JsonElement category : read("categories.json").getAsJsonObject().getAsJsonArray("categories")) {
            categories.add(category.getAsJsonObject().get("name").getAsString(), category.getAsJsonObject().get("issue_ids"));
        }
        library.add("available_issues", availableIssues);
        library.add("entitlements", entitlements);
        library.add("expired_products", expired);
        library.add("available_subscription_products", availableSubscriptions);
        library.add("active_subscription_products", activeSubscriptions);
        library.add("categories", categories);
        return library;
    }

    /** The issues free or entitled to the token's account now; its expired entitlements and active subscriptions go to the two arrays. */
    private Set<Long> entitled(String sessionToken, JsonArray expired, JsonArray activeSubscriptions) {
        JsonObject account = account(sessionToken);
        Date now = new Date();
        Set<Long> entitled = new LinkedHashSet<Long>();
        for (JsonElement id : read("library.json").getAsJsonObject().getAsJsonArray("free_issues")) {
            entitled.add(id.getAsLong());
        }
        if (account != null) {
            for (JsonElement element : account.getAsJsonArray("entitlements")) {
                JsonObject entitlement = element.getAsJsonObject();
                if (expiresAt(entitlement).after(now)) {
                    entitled.add(entitlement.get("issue_id").getAsLong());
                } else {
                    expired.add(entitlement);
                }
            }
            JsonArray products = read("subscription_products.json").getAsJsonArray();
            for (JsonElement element : account.getAsJsonArray("subscriptions")) {
                JsonObject subscription = element.getAsJsonObject();
                if (expiresAt(subscription).after(now)) {
                    activeSubscriptions.add(subscription);
                    for (JsonElement product : withIds(products, subscription.get("id").getAsString())) {
                        for (JsonElement issueId : product.getAsJsonObject().getAsJsonArray("issues")) {
                            entitled.add(issueId.getAsLong());
                        }
                    }
                }
            }
        }
        return entitled;
    }

    private static Date expiresAt(JsonObject product) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(product.get("expires_at").getAsString());
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The products whose id is in the comma-joined list, each issue with the URL of its .mib. */
    private JsonArray withIds(JsonArray products, String ids) {
        List<String> wanted = Arrays.asList(ids.split(","));
        JsonArray found = new JsonArray();
        for (JsonElement element : products) {
            JsonObject product = element.getAsJsonObject();
            String id = product.get("id").getAsString();
            if (wanted.contains(id)) {
                if (product.has("mib_id")) {
                    product.addProperty("content_url", getBaseUrl() + "mibs/" + id + ".mib");
                }
                found.add(product);
            }
        }
        return found;
    }

    /** A data file, with {base} replaced by this server's base URL. */
    private JsonElement read(String name) {
        try {
            String text = new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.replace("{base}", getBaseUrl()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /** The issue folder as a .mib zip, entries in a stable order; null when there is no such issue. */
    private static byte[] zip(File folder) throws IOException {
        if (!folder.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        zip.close();
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static void sendRanged(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (body == null) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            int start = Integer.parseInt(matcher.group(1));
            int end = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), body.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            send(exchange, 206, Arrays.copyOfRange(body, start, end + 1), type);
        } else {
            send(exchange, 200, body, type);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
