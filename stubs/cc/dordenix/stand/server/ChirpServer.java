/*
 * Stand-in for Chirp's app server, which can't be had: the paths /kraton/... that cc.dordenix.chirp.util.Request
 * calls, answered with {"code":"200","data":...} or {"code":"500","msg":"..."} for bad input. A plain HTTP server
 * on 127.0.0.1 keeps its state in memory (verification codes, users, tokens, saved devices, uploaded files, chats)
 * and reads the catalogue, FAQ, messages, firmware and manuals from stubs/cc/dordenix/stand/server/data (relative
 * to the project root; "{server}" in them stands for the server's base URL). The token comes in the header "token".
 */
package cc.dordenix.stand.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChirpServer {
    static final Path DATA = Paths.get("stubs/cc/dordenix/stand/server/data");

    private final Gson gson = new Gson();
    private final Random random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, List<JsonObject>> userDevices = new HashMap<>();
    private final Map<Integer, List<String[]>> chats = new HashMap<>();
    private final Map<Integer, Integer> chatSeen = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int lastUserId;
    private int lastFile;
    private HttpServer server;
    private String base;
    private JsonObject catalogue;
    private JsonObject faq;
    private JsonArray messages;

    /** Starts on the given port (0: a free one) and returns the base URL, e.g. http://127.0.0.1:40123 */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            catalogue = read("catalogue.json").getAsJsonObject();
            faq = read("faq.json").getAsJsonObject();
            messages = read("messages.json").getAsJsonArray();
        } catch (IOException e) {
            stop();
            throw e;
        }
        server.createContext("/kraton/", this::handle);
        server.start();
        return base;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private JsonElement read(String name) throws IOException {
        String text = new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{server}", base));
    }

    static class Refused extends RuntimeException {
        Refused(String msg) {
            super(msg);
        }
    }

    static class NoPath extends RuntimeException {
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/kraton/chat")) {
                chat(ex, query, body);
                return;
            }
            if (path.startsWith("/kraton/file/") && "GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path.substring("/kraton/file/".length()));
                return;
            }
            JsonElement data = answer(ex, path, query, body);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", "200");
            envelope.add("data", data);
            json(ex, envelope);
        } catch (NoPath e) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", "500");
            envelope.addProperty("msg", e instanceof Refused ? e.getMessage() : String.valueOf(e));
            json(ex, envelope);
        }
    }

    /** The JSON data of each path (null: an answer without data) */
    private JsonElement answer(HttpExchange ex, String path, Map<String, String> q, byte[] body) {
        switch (path) {
            case "/kraton/user/code":
                return sendCode(q.get("phone"));
            case "/kraton/user/sendMail":
                return sendCode(q.get("mail"));
            case "/kraton/login/loginPhone":
                return login("phone", body(body));
            case "/kraton/login/loginMail":
                return login("mail", body(body));
            case "/kraton/user/getUserData":
                return user(q.get("id")).deepCopy();
            case "/kraton/user/updateApp":
                return updateUser(body(body));
            case "/kraton/login/logOff":
                return logOff(ex.getRequestHeaders().getFirst("token"));
            case "/kraton/file/upload":
                return upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            case "/kraton/tUserDevice/saveUserDevice":
                return saveDevice(body(body));
            case "/kraton/tUserDevice/getUserDeviceList":
                return userDevices(q);
            case "/kraton/messagePush/getMessagePushListByUserId":
                return messages(q);
            case "/kraton/handleIssue/findByPageList": {
                JsonObject b = body(body);
                String country = str(b, "country");
                JsonArray list = faq.getAsJsonArray(country != null && faq.has(country) ? country : "en");
                return page(list, str(b, "page"), str(b, "size"));
            }
            case "/kraton/tDevice/getAppCategoryList":
                return catalogue.getAsJsonArray("categories").deepCopy();
            case "/kraton/tDevice/getAppDeviceList":
                return page(devices(q.get("categoryId")), q.get("pageNum"), q.get("pageSize"));
            case "/kraton/device/getNewDeviceFile": {
                JsonObject data = new JsonObject();
                data.add("userManuale", deviceOfPid(number(q.get("deviceId")), q.get("pid")).get("manual"));
                return data;
            }
            case "/kraton/deviceUpgrade/getDeviceUpgradeData":
                return firmware(q.get("pid")).deepCopy();
            default:
                throw new NoPath();
        }
    }

    /** The last code sent to this phone or mail: what its owner reads in the SMS or the mail */
    public String sentCode(String to) {
        return codes.get(to);
    }

    private JsonElement sendCode(String to) {
        if (to == null || to.isEmpty()) {
            throw new Refused("no phone or mail");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(to, code);
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        return data;
    }

    private JsonElement login(String field, JsonObject b) {
        String account = str(b, field);
        if (account == null || account.isEmpty()) {
            throw new Refused("no " + field);
        }
        String code = codes.get(account);
        if (code == null || !code.equals(str(b, "code"))) {
            throw new Refused("wrong code");
        }
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (account.equals(str(u, field))) {
                user = u;
            }
        }
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", ++lastUserId);
            user.addProperty("name", "User" + lastUserId);
            user.addProperty("phone", "");
            user.addProperty("mail", "");
            user.addProperty(field, account);
            user.addProperty("country", str(b, "country"));
            user.addProperty("score", 0);
            user.addProperty("fileId", 0);
            user.addProperty("fileUrl", "");
            users.put(lastUserId, user);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.get("id").getAsInt());
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.add("id", user.get("id"));
        return data;
    }

    private JsonObject user(String id) {
        JsonObject user = users.get(number(id));
        if (user == null) {
            throw new Refused("no such user: " + id);
        }
        return user;
    }

    private JsonElement updateUser(JsonObject b) {
        JsonObject user = user(str(b, "id"));
        if (str(b, "name") != null) {
            user.addProperty("name", str(b, "name"));
        }
        if (str(b, "fileUrl") != null) {
            user.addProperty("fileUrl", str(b, "fileUrl"));
        }
        return user.deepCopy();
    }

    private JsonElement logOff(String token) {
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) {
            throw new Refused("not logged in");
        }
        users.remove(id);
        tokens.values().removeIf(id::equals);
        userDevices.remove(id);
        chats.remove(id);
        chatSeen.remove(id);
        return null;
    }

    /** A multipart/form-data POST: the first part with a file name is kept and served at /kraton/file/<name>. */
    private JsonElement upload(String type, byte[] body) {
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new Refused("not a multipart upload");
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern fileName = Pattern.compile("filename=\"([^\"]+)\"");
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = content < 0 ? -1 : indexOf(body, next, content);
            if (end < 0) {
                break;
            }
            Matcher m = fileName.matcher(new String(body, start, content - start, StandardCharsets.UTF_8));
            if (m.find()) {
                String name = ++lastFile + "-" + m.group(1).replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                uploads.put(name, Arrays.copyOfRange(body, content + 4, end));
                JsonObject data = new JsonObject();
                data.addProperty("fileUrl", base + "/kraton/file/" + name);
                return data;
            }
            start = end + 2;
        }
        throw new Refused("no file in the upload");
    }

    private JsonElement saveDevice(JsonObject b) {
        JsonObject user = user(str(b, "userId"));
        JsonObject device = device(number(str(b, "deviceId")));
        List<JsonObject> saved = userDevices.computeIfAbsent(user.get("id").getAsInt(), k -> new ArrayList<>());
        saved.removeIf(d -> d.get("id").equals(device.get("id")) && Objects.equals(str(d, "uuid"), str(b, "uuid")));
        JsonObject entry = device.deepCopy();
        entry.addProperty("pid", str(b, "pid"));
        entry.addProperty("uuid", str(b, "uuid"));
        entry.addProperty("platform", number(str(b, "platform")));
        saved.add(entry);
        return null;
    }

    /** The user's saved devices grouped by category: [{categoryId, name, deviceList:[...]}] */
    private JsonElement userDevices(Map<String, String> q) {
        List<JsonObject> saved = userDevices.getOrDefault(user(q.get("userId")).get("id").getAsInt(), new ArrayList<>());
        JsonArray all = new JsonArray();
        saved.forEach(all::add);
        JsonArray paged = page(all, q.get("pageNum"), q.get("pageSize")).getAsJsonArray("list");
        JsonArray groups = new JsonArray();
        for (JsonElement c : catalogue.getAsJsonArray("categories")) {
            JsonArray list = new JsonArray();
            for (JsonElement d : paged) {
                if (d.getAsJsonObject().get("categoryId").equals(c.getAsJsonObject().get("id"))) {
                    list.add(d.deepCopy());
                }
            }
            if (list.size() > 0) {
                JsonObject group = new JsonObject();
                group.add("categoryId", c.getAsJsonObject().get("id"));
                group.add("name", c.getAsJsonObject().get("name"));
                group.add("deviceList", list);
                groups.add(group);
            }
        }
        return groups;
    }

    /** The messages of one type (0 system, 1 activity) for a user; extras goes out as a JSON string. */
    private JsonElement messages(Map<String, String> q) {
        user(q.get("userId"));
        int type = number(q.get("type"));
        JsonArray list = new JsonArray();
        for (JsonElement m : messages) {
            if (m.getAsJsonObject().get("type").getAsInt() == type) {
                JsonObject copy = m.getAsJsonObject().deepCopy();
                copy.addProperty("extras", gson.toJson(copy.get("extras")));
                list.add(copy);
            }
        }
        return page(list, q.get("pageNum"), q.get("pageSize"));
    }

    private JsonArray devices(String categoryId) {
        int id = number(categoryId);
        JsonArray list = new JsonArray();
        for (JsonElement d : catalogue.getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("categoryId").getAsInt() == id) {
                list.add(d.deepCopy());
            }
        }
        if (list.size() == 0) {
            throw new Refused("no such category: " + categoryId);
        }
        return list;
    }

    private JsonObject device(int id) {
        for (JsonElement d : catalogue.getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("id").getAsInt() == id) {
                return d.getAsJsonObject();
            }
        }
        throw new Refused("no such device: " + id);
    }

    /** The catalogue entry `id`, when it holds a pad of this pid */
    private JsonObject deviceOfPid(int id, String pid) {
        JsonObject d = device(id);
        for (JsonElement item : d.getAsJsonArray("deviceItemList")) {
            if (item.getAsJsonObject().get("pid").getAsString().equals(pid)) {
                return d;
            }
        }
        throw new Refused("device " + id + " has no pad with pid " + pid);
    }

    private JsonObject firmware(String pid) {
        for (JsonElement f : catalogue.getAsJsonArray("firmware")) {
            if (f.getAsJsonObject().get("pid").getAsString().equals(pid)) {
                return f.getAsJsonObject();
            }
        }
        throw new Refused("no firmware for pid " + pid);
    }

    /** {list, total, pageNum, pageSize}; pages count from 1 */
    private static JsonObject page(JsonArray all, String pageNum, String pageSize) {
        int num = pageNum == null ? 1 : number(pageNum);
        int size = pageSize == null ? 10 : number(pageSize);
        if (num < 1 || size < 1) {
            throw new Refused("bad page " + pageNum + " of size " + pageSize);
        }
        JsonArray list = new JsonArray();
        for (int i = (num - 1) * size; i < Math.min(all.size(), num * size); i++) {
            list.add(all.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", all.size());
        data.addProperty("pageNum", num);
        data.addProperty("pageSize", size);
        return data;
    }

    /**
     * The customer-service chat for one user: GET shows the conversation and a box to write in, and tells the page's
     * host the service lines the user has not seen yet through Android.unreadNum(n); POST (form field "text") adds
     * a line, from the user or, with agent=1, from the service.
     */
    private void chat(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        int id = user(q.get("userId")).get("id").getAsInt();
        boolean agent = "1".equals(q.get("agent"));
        List<String[]> lines = chats.computeIfAbsent(id, k -> new ArrayList<>());
        if ("POST".equals(ex.getRequestMethod())) {
            String text = params(new String(body, StandardCharsets.UTF_8)).get("text");
            if (text != null && !text.trim().isEmpty()) {
                lines.add(new String[]{agent ? "service" : "me", text});
            }
            ex.getResponseHeaders().set("Location", ex.getRequestURI().toString());
            reply(ex, 303, "text/plain", new byte[0]);
            return;
        }
        int unread = 0;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Customer service</title></head><body><div id=\"box\">");
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i)[0].equals("service") && i >= chatSeen.getOrDefault(id, 0)) {
                unread++;
            }
            html.append("<p class=\"").append(lines.get(i)[0]).append("\"><b>").append(lines.get(i)[0]).append(":</b> ")
                    .append(lines.get(i)[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>");
        }
        if (!agent) {
            chatSeen.put(id, lines.size());
        }
        html.append("</div><form method=\"post\"><input name=\"text\"><button>Send</button></form>")
                .append("<script>if (window.Android) Android.unreadNum(").append(agent ? 0 : unread).append(");</script></body></html>");
        reply(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = uploads.get(name);
        Path file = DATA.resolve("files").resolve(name);
        if (bytes == null && name.matches("[A-Za-z0-9._-]+") && Files.isRegularFile(file)) {
            bytes = Files.readAllBytes(file);
        }
        if (bytes == null) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        reply(ex, 200, type, bytes);
    }

    private JsonObject body(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty() || !text.startsWith("{")) {
            throw new Refused("a JSON object is expected");
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            throw new Refused("not a number: " + s);
        }
    }

    /** Query or form parameters */
    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    map.put(eq < 0 ? pair : pair.substring(0, eq),
                            URLDecoder.decode(value, "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    throw new Refused("bad parameter: " + pair);
                }
            }
        }
        return map;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private void json(HttpExchange ex, JsonObject envelope) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
