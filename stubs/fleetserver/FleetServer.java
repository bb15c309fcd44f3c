// Stand-in for the fleet server the app syncs with: a small HTTP server on 127.0.0.1 that answers
// the endpoints of the app's Retrofit services, keeps what is uploaded and answers queries from
// what it holds. It starts from fleet-data.json (one company, driver and vehicle, work orders and
// inventory parts; no subscriptions).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FleetServer {

    public static final File DATA_FILE = new File("stubs/fleetserver/fleet-data.json");

    private final HttpServer mServer;
    private final JsonObject mData;
    private final Map<String, List<JsonElement>> mUploads = new HashMap<>();
    private final List<byte[]> mConnectionLogArchives = new ArrayList<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Set<String> mEndedSessions = new HashSet<>();

    public FleetServer(File dataFile, int port) throws IOException {
        mData = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this::handle);
        mServer.createContext("/files/", this::serveFile);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        FleetServer server = new FleetServer(DATA_FILE, args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Stand-in fleet server at " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized JsonObject getData() {
        return mData;
    }

    public synchronized List<JsonElement> getUploads(String kind) {
        return new ArrayList<>(mUploads.getOrDefault(kind, new ArrayList<>()));
    }

    public synchronized List<byte[]> getConnectionLogArchives() {
        return new ArrayList<>(mConnectionLogArchives);
    }

    /** Keeps a file (a receipt or document image) that GET /files/NAME then serves. */
    public synchronized String storeFile(String name, byte[] content) {
        mFiles.put(name, content);
        return getBaseUrl() + "files/" + name;
    }

    private synchronized void serveFile(HttpExchange exchange) throws IOException {
        byte[] content = mFiles.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (content != null) {
                out.write(content);
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject driver = findDriver(exchange.getRequestHeaders().getFirst("Authorization"));
        if (driver == null) {
            respond(exchange, 401, "{\"message\":\"Unknown or missing token\"}");
            return;
        }
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.matches("PUT /api/workorders/\\d+|POST /api/workorders/\\d+/receipts")) {
            handleWorkOrder(exchange, driver, route, body);
            return;
        }
        switch (route) {
            case "POST /api/logs/connection":
                byte[] archive = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                if (archive == null) {
                    respond(exchange, 400, "{\"message\":\"No file part\"}");
                    return;
                }
                mConnectionLogArchives.add(archive);
                respond(exchange, 200, "{}");
                return;
            case "POST /api/dailylogs":
                storeDailyLog(driver, body);
                respond(exchange, 200, "{}");
                return;
            case "POST /api/settings":
            case "POST /api/workorders/inventory":
            case "POST /api/events/login":
            case "POST /api/eld/lastused":
            case "POST /api/accidents":
            case "POST /api/fuel":
            case "POST /api/documents":
            case "POST /api/coordinates":
                JsonObject upload = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                upload.addProperty("uploadedBy", driver.get("id").getAsLong());
                mUploads.computeIfAbsent(route.substring(10), k -> new ArrayList<>()).add(upload);
                respond(exchange, 200, "{}");
                return;
            case "POST /api/logout":
                mEndedSessions.add(exchange.getRequestHeaders().getFirst("Authorization"));
                respond(exchange, 200, "{}");
                return;
            case "GET /api/app/version":
                respond(exchange, 200, mData.get("latestAppVersionCode").toString());
                return;
            case "GET /api/driver":
                JsonObject user = driver.deepCopy();
                user.remove("token");
                user.add("vehicle", find("vehicles", driver.get("vehicleId").getAsLong()));
                user.add("company", company(driver));
                respond(exchange, 200, user.toString());
                return;
            case "POST /api/unidentified":
                for (JsonElement record : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    record.getAsJsonObject().add("vehicleId", driver.get("vehicleId"));
                    mData.getAsJsonArray("unidentifiedLogs").add(record);
                }
                respond(exchange, 200, "{}");
                return;
            case "GET /api/unidentified":
                JsonArray unidentified = new JsonArray();
                for (JsonElement record : mData.getAsJsonArray("unidentifiedLogs")) {
                    if (record.getAsJsonObject().get("vehicleId").equals(driver.get("vehicleId"))) {
                        unidentified.add(record);
                    }
                }
                respond(exchange, 200, unidentified.toString());
                return;
            case "GET /api/documents/latest":
                JsonArray documents = new JsonArray();
                List<JsonElement> uploaded = mUploads.getOrDefault("documents", new ArrayList<>());
                for (int i = 0; i < uploaded.size(); i++) {
                    JsonObject document = uploaded.get(i).getAsJsonObject().deepCopy();
                    if (find("drivers", document.get("uploadedBy").getAsLong()).get("companyId").equals(driver.get("companyId"))) {
                        document.addProperty("serverId", i + 1);
                        documents.add(document);
                    }
                }
                respond(exchange, 200, documents.toString());
                return;
            case "GET /api/workorders/scheduled":
                JsonArray workOrders = new JsonArray();
                for (JsonElement w : mData.getAsJsonArray("workOrders")) {
                    if (w.getAsJsonObject().get("companyId").equals(driver.get("companyId"))) {
                        workOrders.add(withReceiptUrls(w.getAsJsonObject()));
                    }
                }
                respond(exchange, 200, workOrders.toString());
                return;
            case "GET /api/inventory/parts":
                JsonArray parts = new JsonArray();
                for (JsonElement p : mData.getAsJsonArray("inventoryParts")) {
                    if (p.getAsJsonObject().get("companyId").equals(driver.get("companyId"))) {
                        parts.add(p);
                    }
                }
                respond(exchange, 200, parts.toString());
                return;
            case "GET /api/chat/users":
                JsonArray users = new JsonArray();
                for (JsonElement d : mData.getAsJsonArray("drivers")) {
                    if (d.getAsJsonObject().get("companyId").equals(driver.get("companyId")) && d != driver) {
                        JsonObject u = d.getAsJsonObject().deepCopy();
                        u.remove("token");
                        users.add(u);
                    }
                }
                respond(exchange, 200, users.toString());
                return;
            case "GET /api/settings/additional":
                JsonObject rules = new JsonObject();
                rules.add("showOW", company(driver).get("oilFieldExemption"));
                respond(exchange, 200, rules.toString());
                return;
            case "GET /api/firmware/simma":
                respond(exchange, 200, firmwareCheck(driver).toString());
                return;
            case "GET /api/codrivers/pending":
                JsonArray pending = new JsonArray();
                for (JsonElement request : mData.getAsJsonArray("coDriverRequests")) {
                    JsonObject r = request.getAsJsonObject();
                    if (r.get("coDriverId").getAsLong() == driver.get("id").getAsLong() && !r.get("approved").getAsBoolean()) {
                        pending.add(r);
                    }
                }
                respond(exchange, 200, pending.toString());
                return;
            default:
                respond(exchange, 404, "{\"message\":\"No such endpoint\"}");
        }
    }

    /** The stored work order of the driver's company: PUT replaces it, POST .../receipts keeps the files. */
    private void handleWorkOrder(HttpExchange exchange, JsonObject driver, String route, byte[] body) throws IOException {
        long id = Long.parseLong(route.split("/")[3]);
        JsonArray workOrders = mData.getAsJsonArray("workOrders");
        for (int i = 0; i < workOrders.size(); i++) {
            JsonObject stored = workOrders.get(i).getAsJsonObject();
            if (stored.get("mId").getAsLong() != id || !stored.get("companyId").equals(driver.get("companyId"))) {
                continue;
            }
            if (route.startsWith("PUT")) {
                JsonObject updated = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                updated.add("companyId", stored.get("companyId"));
                workOrders.set(i, updated);
            } else {
                Map<String, byte[]> files = fileParts(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                if (files.isEmpty()) {
                    respond(exchange, 400, "{\"message\":\"No file part\"}");
                    return;
                }
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    storeFile(file.getKey(), file.getValue());
                }
            }
            respond(exchange, 200, "{}");
            return;
        }
        respond(exchange, 404, "{\"message\":\"No such work order\"}");
    }

    /** The work order with each receipt the server holds named by its download address. */
    private JsonObject withReceiptUrls(JsonObject workOrder) {
        JsonObject answer = workOrder.deepCopy();
        if (answer.get("mRecipeImage") instanceof JsonArray) {
            JsonArray receipts = new JsonArray();
            for (JsonElement receipt : answer.getAsJsonArray("mRecipeImage")) {
                receipts.add(mFiles.containsKey(receipt.getAsString()) ? getBaseUrl() + "files/" + receipt.getAsString() : receipt.getAsString());
            }
            answer.add("mRecipeImage", receipts);
        }
        return answer;
    }

    private JsonObject findDriver(String authorization) {
        if (mEndedSessions.contains(authorization)) {
            return null;
        }
        for (JsonElement d : mData.getAsJsonArray("drivers")) {
            if (("Bearer " + d.getAsJsonObject().get("token").getAsString()).equals(authorization)) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject company(JsonObject driver) {
        return find("companies", driver.get("companyId").getAsLong());
    }

    private JsonObject find(String table, long id) {
        for (JsonElement e : mData.getAsJsonArray(table)) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A daily log is kept once per driver and log id: a later upload of the same log replaces it. */
    private void storeDailyLog(JsonObject driver, byte[] body) {
        JsonObject log = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        log.addProperty("uploadedBy", driver.get("id").getAsLong());
        List<JsonElement> logs = mUploads.computeIfAbsent("dailylogs", k -> new ArrayList<>());
        logs.removeIf(l -> l.getAsJsonObject().get("uploadedBy").equals(log.get("uploadedBy"))
                && l.getAsJsonObject().get("id").equals(log.get("id")));
        logs.add(log);
    }

    /** Compares the Simma software version the driver's last settings reported with the latest one. */
    private JsonObject firmwareCheck(JsonObject driver) {
        int reported = Integer.MAX_VALUE;
        for (JsonElement s : mUploads.getOrDefault("settings", new ArrayList<>())) {
            if (s.getAsJsonObject().get("uploadedBy").equals(driver.get("id"))) {
                reported = s.getAsJsonObject().get("simmaSoftwareVersion").getAsInt();
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("isFirmwareUpdateNeeded", reported < mData.get("latestSimmaSoftwareVersion").getAsInt());
        return answer;
    }

    /** The content of the first multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String contentType) {
        Map<String, byte[]> files = fileParts(body, contentType);
        return files.isEmpty() ? null : files.values().iterator().next();
    }

    /** The multipart parts named "file", by their file names, in order. */
    private static Map<String, byte[]> fileParts(byte[] body, String contentType) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return files;
        }
        String separator = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf("name=\"file\""); start >= 0; start = text.indexOf("name=\"file\"", start + 1)) {
            int contentStart = text.indexOf("\r\n\r\n", start) + 4;
            int contentEnd = text.indexOf(separator, contentStart);
            if (contentEnd < 0) {
                break;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(start, contentStart));
            files.put(name.find() ? name.group(1) : "file" + files.size(), text.substring(contentStart, contentEnd).getBytes(StandardCharsets.ISO_8859_1));
        }
        return files;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
