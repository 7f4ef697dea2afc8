// Stand-in for the app's news portal server (http://newsportal.example/), which cannot be had here.
// It answers every server URL the app names, from the data in portal.json and the files in files/
// beside it; users, favourites and queries live in memory while it runs. A run points the portal
// host at it with the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=its port).
// On its own: mvn -B -q compile exec:java [-Dexec.args=PORT] (default port 8080).
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PortalServer {

    private final File folder;
    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, JSONObject> usersByNumber = new HashMap<>();
    private final Map<Long, Set<Long>> favorites = new HashMap<>();
    private final List<Map<String, String>> queries = new ArrayList<>();

    /**
     * Loads folder/portal.json and listens on 127.0.0.1:port (0 takes a free port).
     */
    public PortalServer(File folder, int port) throws IOException, JSONException {
        this.folder = folder;
        data = new JSONObject(new String(Files.readAllBytes(new File(folder, "portal.json").toPath()),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        PortalServer portalServer = new PortalServer(new File("stubs/portal"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal stand-in on 127.0.0.1:" + portalServer.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> getQueries() {
        return queries;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            if (path.startsWith("/resources/")) {
                sendFile(exchange, path.substring("/resources/".length()));
            } else if (path.equals("/imageURL")) {
                sendPage(exchange, params.get("id"), params.get("foldername"));
            } else if (path.equals("/api/news")) {
                sendJson(exchange, success().put("popUp", new JSONObject().put("news", data.getString("popUp")))
                        .put("details", data.getJSONArray("news")));
            } else if (path.equals("/api/register")) {
                sendJson(exchange, register(params));
            } else if (path.equals("/api/getExamCollegeData")) {
                sendJson(exchange, examCollegeList(params));
            } else if (path.equals("/api/addRemoveFavoriteExamCollege")) {
                sendJson(exchange, addRemoveFavorite(params));
            } else if (path.equals("/api/getDetailedData")) {
                sendJson(exchange, details(params.get("id")));
            } else if (path.equals("/api/getAdmitResultLinkData")) {
                JSONArray links = data.getJSONObject("links").optJSONArray(String.valueOf(params.get("type")));
                sendJson(exchange, success().put("details", links != null ? links : new JSONArray()));
            } else if (path.equals("/api/submitQuery")) {
                sendJson(exchange, submitQuery(params));
            } else if (path.equals("/api/faq")) {
                sendJson(exchange, success().put("details", data.getJSONArray("faq")));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The query string and, for a POST, the form-encoded body, as one map.
     */
    private Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "Success");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * A new number gets the next userid; a known one keeps its userid and takes the new name and
     * email. A missing field is refused with userid 0.
     */
    private JSONObject register(Map<String, String> params) throws JSONException {
        String name = params.get("username");
        String number = params.get("phone_number");
        String email = params.get("email");
        JSONObject reply = new JSONObject().put("username", name != null ? name : "")
                .put("phone_number", number != null ? number : "").put("email", email != null ? email : "");
        if (isEmpty(name) || isEmpty(number) || isEmpty(email)) {
            return reply.put("userid", "0");
        }
        JSONObject user = usersByNumber.get(number);
        if (user == null) {
            user = new JSONObject().put("userid", usersByNumber.size() + 1);
            usersByNumber.put(number, user);
        }
        user.put("username", name).put("email", email).put("iemi", params.get("iemi"));
        return reply.put("userid", String.valueOf(user.getInt("userid")));
    }

    private boolean isUser(long userId) throws JSONException {
        for (JSONObject user : usersByNumber.values()) {
            if (user.getLong("userid") == userId) {
                return true;
            }
        }
        return false;
    }

    private JSONObject findItem(long id) throws JSONException {
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The items of that type and category; category -1 (skip) and 8 (favourites) give all of that
     * type. "favorite" is 1 for the items user_id has marked.
     */
    private JSONObject examCollegeList(Map<String, String> params) throws JSONException {
        long type = parseLong(params.get("type"));
        long category = parseLong(params.get("category_id"));
        Set<Long> marked = favorites.getOrDefault(parseLong(params.get("user_id")), new HashSet<Long>());
        JSONArray items = data.getJSONArray("items");
        JSONArray details = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getLong("type") == type && (category == -1 || category == 8 || item.getLong("category_id") == category)) {
                details.put(new JSONObject().put("id", item.getLong("id")).put("name", item.getString("name"))
                        .put("code", item.getString("code")).put("favorite", marked.contains(item.getLong("id")) ? 1 : 0));
            }
        }
        return success().put("details", details);
    }

    private JSONObject addRemoveFavorite(Map<String, String> params) throws JSONException {
        long userId = parseLong(params.get("user_id"));
        long itemId = parseLong(params.get("exam_college_id"));
        String value = params.get("favorite_val");
        if (!isUser(userId) || findItem(itemId) == null || !("1".equals(value) || "0".equals(value))) {
            return new JSONObject().put("status", "Failure");
        }
        if (!favorites.containsKey(userId)) {
            favorites.put(userId, new HashSet<Long>());
        }
        if ("1".equals(value)) {
            favorites.get(userId).add(itemId);
        } else {
            favorites.get(userId).remove(itemId);
        }
        return success();
    }

    private JSONObject details(String id) throws JSONException {
        JSONArray details = data.getJSONObject("details").optJSONArray(String.valueOf(id));
        if (details == null) {
            return new JSONObject().put("status", "Failure").put("id", parseLong(id)).put("details", new JSONArray())
                    .put("msg", "No details found for this exam or college.");
        }
        return success().put("id", parseLong(id)).put("details", details).put("msg", "");
    }

    private JSONObject submitQuery(Map<String, String> params) throws JSONException {
        if (isEmpty(params.get("name")) || isEmpty(params.get("phone_number")) || isEmpty(params.get("query"))) {
            return new JSONObject().put("status", "Failure");
        }
        queries.add(params);
        return success();
    }

    /**
     * A page with an image for each image file, and a link for each PDF, in files/<id>/<folder>/.
     */
    private void sendPage(HttpExchange exchange, String id, String folderName) throws IOException {
        File dir = safeFile(id + "/" + folderName);
        String[] names = dir != null ? dir.list() : null;
        if (names == null) {
            send(exchange, 404, "text/html", "<html><body>Nothing found.</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Arrays.sort(names);
        StringBuilder page = new StringBuilder("<html><body>");
        for (String name : names) {
            String src = "/resources/" + id + "/" + folderName + "/" + name;
            if (name.endsWith(".pdf")) {
                page.append("<p><a href=\"").append(src).append("\">").append(name).append("</a></p>");
            } else if (!name.equals("icon.png")) {
                page.append("<p><img src=\"").append(src).append("\"/></p>");
            }
        }
        send(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, String relativePath) throws IOException {
        File file = safeFile(relativePath);
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = file.getName().endsWith(".pdf") ? "application/pdf" : "image/png";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /**
     * A file under files/, or null for a path that leaves it.
     */
    private File safeFile(String relativePath) throws IOException {
        File root = new File(folder, "files").getCanonicalFile();
        File file = new File(root, relativePath).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) ? file : null;
    }

    private static void sendJson(HttpExchange exchange, JSONObject reply) throws IOException {
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
