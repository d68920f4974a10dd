// Stands for the app's REST backend (ApiEndpoints) and its push senders (the FCM send URL and the
// message relay): an in-memory HTTP server on this machine that stores what it is sent and answers
// from it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is routed on its method and first path segment (plus the second segment for POST)
 * to a handler that reads or changes the in-memory maps and sets under one lock. The result is
 * wrapped in a statusCode/data envelope, while the FCM and relay routes answer with bare counts.
 */
public class BackendServer {

    private static final String PENDING = "Pending";
    private static final String ACCEPTED = "Accepted";
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    // uid -> the Contact JSON as posted; uid -> order id (ascending, in order of creation)
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> orderIds = new HashMap<>();
    private final Map<String, double[]> locations = new HashMap<>();
    // FriendRequest JSON: request_by_id, request_to_id, status, requested_by_fcm
    private final List<JSONObject> requests = new ArrayList<>();
    // Pairs (first, second): friendships are kept both ways; blocks, likes and views as (by, target).
    private final Set<List<String>> friends = new LinkedHashSet<>();
    private final Set<List<String>> blocks = new LinkedHashSet<>();
    private final Set<List<String>> likes = new LinkedHashSet<>();
    private final Set<List<String>> views = new LinkedHashSet<>();
    // push target token -> the "data" objects sent to it
    private final Map<String, List<JSONObject>> messages = new HashMap<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend listening at " + backend.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    /** Returns and forgets the push "data" objects kept for this token. */
    public synchronized List<JSONObject> takeMessages(String token) {
        List<JSONObject> kept = messages.remove(token);
        return kept == null ? new ArrayList<>() : kept;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            reply = answer(method, path, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (Exception e) {
            reply = envelope(400, e.toString());
        }
        // The status travels in the envelope; HTTP itself always says 200, as the app's requester expects.
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String method, String[] path, JSONObject body) throws JSONException {
        String route = method + " " + path[0] + ("POST".equals(method) && path.length > 1 ? "/" + path[1] : "");
        switch (route) {
            case "POST users": return createUser(body);
            case "GET users": return searchUsers(path[1], path[2]);
            case "GET location":
                locations.put(path[1], new double[]{Double.parseDouble(path[2]), Double.parseDouble(path[3])});
                return envelope(200, true);
            case "POST nearby": return nearby(body);
            case "GET request-count":
                return envelope(200, new JSONObject().put("request_count",
                        new JSONArray().put(requestsWith("request_to_id", path[1]).length())));
            case "POST requests": return sendRequest(body);
            case "POST requests/accept": return acceptRequest(body);
            case "POST requests/reject": return rejectRequest(body);
            case "GET requests": return listOrNotFound(requestsWith("request_to_id", path[1]));
            case "GET views": return listOrNotFound(requestsWith("request_by_id", path[1]));
            case "POST views":
                boolean added = views.add(List.of(body.getString("my_id"), body.getString("viewd_id")));
                return envelope(200, new JSONObject().put("alreadyExists", !added));
            case "GET friends": return friendList(path[1]);
            case "GET unfriend":
                boolean deleted = friends.remove(List.of(path[1], path[2]));
                friends.remove(List.of(path[2], path[1]));
                return envelope(200, new JSONObject().put("deleted", deleted));
            case "GET block":
                return envelope(200, new JSONObject().put("recordCreated", blocks.add(List.of(path[1], path[2]))));
            case "GET unblock":
                return envelope(200, new JSONObject().put("unBlocked", blocks.remove(List.of(path[1], path[2]))));
            case "GET like":
                if ("like".equals(path[3])) likes.add(List.of(path[1], path[2]));
                else likes.remove(List.of(path[1], path[2]));
                return envelope(200, new JSONObject().put("userLiked", likes.contains(List.of(path[1], path[2]))));
            case "GET stats":
                return envelope(200, new JSONObject().put("block_id", byWhom(blocks, path[1], "blocked_by_id"))
                        .put("view_id", byWhom(views, path[1], "viewed_by_id"))
                        .put("like_id", byWhom(likes, path[1], "liked_by_id")));
            case "POST fcm/send":
            case "POST send_message":
                return push(body);
            default:
                return envelope(404, null);
        }
    }

    private static JSONObject envelope(int statusCode, Object data) {
        try {
            return new JSONObject().put("statusCode", statusCode).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject listOrNotFound(JSONArray list) {
        return list.length() == 0 ? envelope(404, null) : envelope(200, list);
    }

    private JSONObject createUser(JSONObject contact) throws JSONException {
        String uid = contact.getString("name");
        users.put(uid, contact);
        orderIds.putIfAbsent(uid, orderIds.size() + 1);
        return envelope(200, new JSONObject().put("id", orderIds.get(uid)));
    }

    /** Users other than uid whose shown name (email and phone fields) contains the text. */
    private JSONObject searchUsers(String text, String uid) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject user : users.values()) {
            String label = (user.optString("email") + " " + user.optString("phone")).toLowerCase();
            if (!user.getString("name").equals(uid) && label.contains(text.toLowerCase())) found.put(user);
        }
        return found.length() == 0 ? envelope(404, null) : envelope(200, new JSONObject().put("users", found));
    }

    /**
     * Stored users with a location within radius km of the searched place (or of the searcher's own
     * position when no place was picked), of the asked gender unless "both", with ids after order_id.
     */
    private JSONObject nearby(JSONObject body) throws JSONException {
        double lat = body.optDouble("lat_searched", 0), lng = body.optDouble("long_searched", 0);
        if (lat == 0 && lng == 0) {
            lat = body.optDouble("user_lat", 0);
            lng = body.optDouble("user_long", 0);
        }
        String me = body.optString("facebook_id");
        String gender = body.optString("gender");
        boolean anyGender = gender.isEmpty() || gender.equalsIgnoreCase("both");
        int cursor = body.optInt("order_id", 0);
        double radius = body.optDouble("radius", 0);
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, JSONObject> user : users.entrySet()) {
            String uid = user.getKey();
            double[] at = locations.get(uid);
            if (rows.length() == PAGE_SIZE || uid.equals(me) || at == null || orderIds.get(uid) <= cursor) continue;
            if (!anyGender && !gender.equalsIgnoreCase(user.getValue().optString("nickname"))) continue;
            double distance = distanceKm(lat, lng, at[0], at[1]);
            if (distance > radius) continue;
            rows.put(new JSONObject().put("facebook_id", uid).put("id", orderIds.get(uid))
                    .put("distance", Math.round(distance * 1000) / 1000.0));
        }
        return envelope(200, rows);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Pending requests whose field (request_by_id or request_to_id) is uid. */
    private JSONArray requestsWith(String field, String uid) {
        JSONArray found = new JSONArray();
        for (JSONObject request : requests) {
            if (PENDING.equals(request.optString("status")) && uid.equals(request.optString(field))) found.put(request);
        }
        return found;
    }

    private JSONObject pendingBetween(String a, String b) {
        for (JSONObject request : requests) {
            String by = request.optString("request_by_id"), to = request.optString("request_to_id");
            if (PENDING.equals(request.optString("status"))
                    && (by.equals(a) && to.equals(b) || by.equals(b) && to.equals(a))) return request;
        }
        return null;
    }

    private JSONObject sendRequest(JSONObject body) throws JSONException {
        String from = body.getString("from_id"), to = body.getString("to_id");
        if (pendingBetween(from, to) != null) return envelope(409, null);
        JSONObject request = new JSONObject().put("request_by_id", from).put("request_to_id", to)
                .put("status", PENDING).put("requested_by_fcm", body.optString("requested_by_fcm"));
        requests.add(request);
        return envelope(200, request);
    }

    private JSONObject acceptRequest(JSONObject body) throws JSONException {
        String by = body.optString("request_by_id"), to = body.optString("request_to_id");
        JSONObject request = pendingBetween(by, to);
        if (request == null || !request.optString("request_by_id").equals(by)) return envelope(404, null);
        request.put("status", ACCEPTED);
        friends.add(List.of(by, to));
        friends.add(List.of(to, by));
        return envelope(200, request);
    }

    private JSONObject rejectRequest(JSONObject body) {
        JSONObject request = pendingBetween(body.optString("my_facebook_id"), body.optString("other_facebook_id"));
        return envelope(request != null && requests.remove(request) ? 200 : 404, null);
    }

    private JSONObject friendList(String uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (List<String> pair : friends) {
            if (pair.get(0).equals(uid)) list.put(new JSONObject().put("facebook_id", pair.get(1)));
        }
        return listOrNotFound(list);
    }

    /** [{key: by}, ...] for each (by, target) pair aimed at target. */
    private static JSONArray byWhom(Set<List<String>> pairs, String target, String key) throws JSONException {
        JSONArray list = new JSONArray();
        for (List<String> pair : pairs) {
            if (pair.get(1).equals(target)) list.put(new JSONObject().put(key, pair.get(0)));
        }
        return list;
    }

    /** FCM legacy send and the relay: keeps "data" for the "to" token and reports success/failure counts. */
    private JSONObject push(JSONObject body) throws JSONException {
        String to = body.optString("to");
        boolean sent = !to.isEmpty();
        // Nothing reaches a device, unlike FCM: the data object only waits here until takeMessages
        // hands it over, and a body without "to" counts as one failure.
        if (sent) messages.computeIfAbsent(to, k -> new ArrayList<>()).add(body.optJSONObject("data"));
        // A real FCM legacy reply also carries multicast_id, canonical_ids and a per-token results
        // array; only the success and failure counts come back here.
        return new JSONObject().put("success", sent ? 1 : 0).put("failure", sent ? 0 : 1);
    }
}
