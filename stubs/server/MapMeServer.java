/*
 * Stand-in for MapMe's HTTP backend, which can't be had here: a small working server, written from
 * the app's calls, on the JDK's com.sun.net.httpserver, keeping its data in memory. Every call is a
 * POST whose raw body is a JSON object (whatever its content type says); every reply is plain text
 * computed from what earlier calls stored. Every call but register checks the caller's password.
 * GET /images/<name> serves the bytes of each picture that setPicture stored (404 for any other name).
 *
 * Start it by hand with: java stubs/server/MapMeServer.java [port]   (port 8765 unless given)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MapMeServer {

    public static final int PORT = 8765;

    private static MapMeServer running;

    private static final class User {
        int id;
        String userName, password, firstName, lastName, email, bio, pic, location, time, token;
        // Each friend's id, with the hue this user gave them (null until one is set)
        final Map<Integer, Float> friends = new LinkedHashMap<>();
        // The ids of the users who asked to be this user's friend
        final Set<Integer> requests = new LinkedHashSet<>();
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("MapMe server stand-in on http://localhost:" + port);
    }

    /** Starts the server on this machine's loopback, unless one already serves that port. */
    public static synchronized void start(int port) throws IOException {
        if (running != null) {
            return;
        }
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        MapMeServer server = new MapMeServer();
        http.createContext("/", server::handle);
        http.createContext("/images/", server::image);
        http.start();
        running = server;
    }

    /** The push token that the server holds for a user, or null. */
    public static synchronized String tokenOf(int userId) {
        User user = running == null ? null : running.users.get(userId);
        return user == null ? null : user.token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, Object> body = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).object();
            synchronized (MapMeServer.class) {
                reply = answer(exchange.getRequestURI().getPath(), body);
            }
        } catch (RuntimeException e) {
            reply = "Bad request";
        }
        send(exchange, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (MapMeServer.class) {
            bytes = pictures.get(exchange.getRequestURI().getPath().substring("/images/".length()));
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/jpeg", bytes);
    }

    private static void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String call, Map<String, Object> body) {
        if (call.equals("/register")) {
            return register(body);
        }
        User user = caller(call, body);
        if (user == null || !user.password.equals(body.get("password"))) {
            return "Wrong user name or password";
        }
        switch (call) {
            case "/login":
                return "{\"id\":" + user.id + ",\"pic\":" + quote(user.pic) + "}";
            case "/logout":
                user.token = null;
                return "1";
            case "/getBio":
                return "{\"bio\":" + quote(user.bio) + "}";
            case "/setBio":
                user.bio = (String) body.get("bio");
                return "1";
            case "/setPicture":
                return setPicture(user, (String) body.get("picture"), (String) body.get("filename"));
            case "/updateLocation":
                user.location = (String) body.get("location");
                user.time = (String) body.get("time");
                return "1";
            case "/updateToken":
                user.token = (String) body.get("token");
                return "1";
            case "/getLocations":
                return friendsOf(user);
            case "/getRequests":
                return requestsOf(user);
            case "/search":
                return search((String) body.get("query"));
            case "/sendMessage":
                return sendRequest(user, users.get(id(body, "id")));
            case "/addFriend":
                return addFriend(user, users.get(id(body, "friendID")));
            case "/removeFriend":
            case "/setColour":
                User friend = users.get(id(body, "friendID"));
                if (friend == null || !user.friends.containsKey(friend.id)) {
                    return "You are not friends";
                }
                if (call.equals("/setColour")) {
                    user.friends.put(friend.id, ((Double) body.get("colour")).floatValue());
                } else {
                    user.friends.remove(friend.id);
                    friend.friends.remove(user.id);
                }
                return "1";
            default:
                return "Unknown call " + call;
        }
    }

    // Who makes the call: each call names its caller under its own key
    private User caller(String call, Map<String, Object> body) {
        switch (call) {
            case "/login":
            case "/search":
            case "/updateLocation":
                return byName((String) body.get("userName"));
            case "/getLocations":
            case "/logout":
            case "/getBio":
            case "/updateToken":
                return users.get(id(body, "userID"));
            case "/sendMessage":
                return users.get(id(body, "myid"));
            default:
                return users.get(id(body, "id"));
        }
    }

    private String register(Map<String, Object> body) {
        User user = new User();
        user.userName = (String) body.get("userName");
        user.firstName = (String) body.get("firstName");
        user.lastName = (String) body.get("lastName");
        user.email = (String) body.get("email");
        user.password = (String) body.get("password");
        for (String field : new String[] {user.userName, user.firstName, user.lastName, user.email, user.password}) {
            if (field == null || field.isEmpty()) {
                return "Fill in every field";
            }
        }
        if (byName(user.userName) != null) {
            return "That user name is taken";
        }
        user.id = users.size() + 1;
        users.put(user.id, user);
        return "1, " + user.id;
    }

    private String setPicture(User user, String picture, String filename) {
        if (picture == null || filename == null || filename.isEmpty() || filename.contains("/")) {
            return "No picture or file name";
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(picture);
        } catch (IllegalArgumentException e) {
            return "The picture is not Base64";
        }
        if (bytes.length == 0) {
            return "The picture is empty";
        }
        pictures.put(filename, bytes);
        user.pic = filename;
        return "1";
    }

    private String friendsOf(User user) {
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<Integer, Float> entry : user.friends.entrySet()) {
            User friend = users.get(entry.getKey());
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"username\":").append(quote(friend.userName))
                    .append(",\"location\":").append(quote(friend.location))
                    .append(",\"time\":").append(quote(friend.time))
                    .append(",\"colour\":").append(entry.getValue())
                    .append(",\"id\":").append(friend.id)
                    .append(",\"bio\":").append(quote(friend.bio))
                    .append(",\"profilePic\":").append(quote(friend.pic)).append('}');
        }
        return json.append(']').toString();
    }

    private String requestsOf(User user) {
        StringBuilder json = new StringBuilder("[");
        for (int askerId : user.requests) {
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"userName\":").append(quote(users.get(askerId).userName))
                    .append(",\"id\":").append(askerId).append('}');
        }
        return json.append(']').toString();
    }

    private String search(String query) {
        User found = byName(query == null ? null : query.trim());
        return found == null ? "No user found" : found.id + "," + found.userName + ",";
    }

    private String sendRequest(User asker, User asked) {
        if (asked == null) {
            return "No such user";
        } else if (asked == asker) {
            return "You cannot add yourself";
        } else if (asker.friends.containsKey(asked.id)) {
            return "You are already friends";
        } else if (!asked.requests.add(asker.id)) {
            return "Friend request already sent";
        }
        return "1";
    }

    private String addFriend(User user, User asker) {
        if (asker == null || !user.requests.remove(asker.id)) {
            return "There is no friend request from that user";
        }
        asker.requests.remove(user.id);
        user.friends.put(asker.id, null);
        asker.friends.put(user.id, null);
        return asker.userName + " has been added as a friend";
    }

    private User byName(String userName) {
        for (User user : users.values()) {
            if (user.userName.equalsIgnoreCase(userName)) {
                return user;
            }
        }
        return null;
    }

    private static int id(Map<String, Object> body, String key) {
        Object id = body.get(key);
        return id instanceof Double ? ((Double) id).intValue() : 0;
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    /** Reads the flat JSON object of a request: string, number, true, false and null values. */
    private static final class Json {

        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Map<String, Object> object() {
            Map<String, Object> object = new HashMap<>();
            expect('{');
            char next = skipSpace();
            if (next == '}') {
                at++;
                return object;
            }
            do {
                skipSpace();
                String key = string();
                expect(':');
                skipSpace();
                object.put(key, value());
                next = skipSpace();
                at++;
            } while (next == ',');
            if (next != '}') {
                throw new IllegalArgumentException("expected }");
            }
            return object;
        }

        private Object value() {
            if (text.charAt(at) == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder string = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u':
                            c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                            break;
                        default:
                            break;
                    }
                }
                string.append(c);
            }
            return string.toString();
        }

        private char skipSpace() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        private void expect(char c) {
            if (skipSpace() != c) {
                throw new IllegalArgumentException("expected " + c);
            }
            at++;
        }
    }
}
