// Stand-in for the app's cloud service (sign-in, and a server that commands other machines; not
// rebuilt). HTTP on loopback answering FluxApi's paths in the envelope AsyncRequest parses:
// accounts (register, login with the password MD5, reset), a session cookie, modules bound per
// account, users per module, device names, and commands relayed over TCP 5577 to the controller
// that has the MAC, its reply returned as hex. It learns where a MAC's controller is from
// addModule or from a UDP probe of an address (port 48899). GET /app/version gives the latest
// app version code it was started with.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CloudStandIn {

    private final HttpServer server;
    private int latestVersion;
    private final Map<String, String> passwords = new HashMap<>();          // account -> password MD5
    private final Map<String, String> sessions = new HashMap<>();           // session cookie -> account
    private final Map<String, JsonObject> modules = new HashMap<>();        // MAC -> the 9 module keys
    private final Map<String, Map<String, String>> users = new HashMap<>(); // MAC -> account -> UniID
    private final Map<String, String> hosts = new HashMap<>();              // MAC -> controller address

    /** An error answer: OK false with err_code and err_msg. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setLatestVersion(int versionCode) {
        latestVersion = versionCode;
    }

    /** The controller with this MAC listens on host, TCP 5577. */
    public synchronized void addModule(String mac, String host) {
        hosts.put(mac, host);
    }

    /** Asks the module at host who it is; its reply "ip,MAC,model" tells the cloud where that MAC is. */
    public void probe(String host) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            byte[] probe = "HF-A11ASSISTHREAD".getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(host), 48899));
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            socket.receive(reply);
            String[] parts = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII).trim().split(",");
            addModule(parts[1], parts[0]);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            JsonElement body = exchange.getRequestMethod().equals("POST")
                    ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) : null;
            reply.addProperty("Result", answer(exchange, exchange.getRequestURI().getPath(), body));
            reply.addProperty("OK", true);
        } catch (Failure f) {
            reply.addProperty("OK", false);
            reply.addProperty("err_code", f.code);
            reply.addProperty("err_msg", f.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("OK", false);
            reply.addProperty("err_code", 5);
            reply.addProperty("err_msg", "bad request: " + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(HttpExchange exchange, String path, JsonElement body) throws Failure {
        if (path.equals("/app/version"))
            return String.valueOf(latestVersion);
        if (path.startsWith("/user/")) {
            String id = text(body, "UserID");
            if (path.equals("/user/register")) {
                if (passwords.containsKey(id))
                    throw new Failure(100, "account exists");
                passwords.put(id, text(body, "Password"));
            } else if (path.equals("/user/resetPassword")) {
                if (!passwords.containsKey(id))
                    throw new Failure(100, "no such account");
                String password = UUID.randomUUID().toString().substring(0, 8);
                passwords.put(id, md5(password));
                System.out.println("CloudStandIn: new password for " + id + ": " + password);
            } else if (path.equals("/user/login")) {
                if (!text(body, "Password").equalsIgnoreCase(passwords.get(id)))
                    throw new Failure(100, "wrong account or password");
                String session = UUID.randomUUID().toString();
                sessions.put(session, id);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Max-Age=86400; Path=/");
            } else {
                throw new Failure(5, "no such call " + path);
            }
            return "true";
        }

        String account = sessions.get(cookie(exchange));
        if (account == null)
            throw new Failure(3, "session timeout");
        switch (path) {
            case "/module/list": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Map<String, String>> e : users.entrySet()) {
                    if (e.getValue().containsKey(account)) {
                        JsonObject module = modules.get(e.getKey()).deepCopy();
                        module.addProperty("IsOnline", hosts.containsKey(e.getKey()));
                        list.add(module);
                    }
                }
                return list.toString();
            }
            case "/module/users": {
                String mac = exchange.getRequestURI().getQuery().replaceFirst("^mac=", "");
                // Any account sees who is bound: the remote settings screen lists them before it
                // binds, and again after it unbinds itself.
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> e : users.getOrDefault(mac, new HashMap<>()).entrySet()) {
                    JsonObject user = new JsonObject();
                    user.addProperty("UserID", e.getKey());
                    user.addProperty("UserName", e.getKey());
                    user.addProperty("UniID", e.getValue());
                    list.add(user);
                }
                return list.toString();
            }
            case "/module/bind": {
                String mac = text(body, "MacAddress");
                if (!hosts.containsKey(mac))
                    throw new Failure(101, "module has not reached the cloud yet");
                JsonObject module = body.getAsJsonObject().deepCopy();
                module.remove("Token");
                if (!module.has("DeviceName"))
                    module.addProperty("DeviceName", modules.containsKey(mac) ? modules.get(mac).get("DeviceName").getAsString() : "");
                modules.put(mac, module);
                users.computeIfAbsent(mac, k -> new LinkedHashMap<>()).putIfAbsent(account, UUID.randomUUID().toString());
                return "true";
            }
            case "/module/unbind":
                bound(account, text(body, "MacAddress")).remove(account);
                return "true";
            case "/module/unbindUser":
                bound(account, text(body, "MacAddress")).remove(text(body, "UserID"));
                return "true";
            case "/command/send": {
                String mac = text(body, "macAddress");
                bound(account, mac);
                return relay(mac, text(body, "hexData"), body.getAsJsonObject().get("replyLength").getAsInt());
            }
            case "/command/batch":
                for (JsonElement item : body.getAsJsonArray()) {
                    bound(account, text(item, "macAddress"));
                    relay(text(item, "macAddress"), text(item, "hexData"), 0);
                }
                return String.valueOf(body.getAsJsonArray().size());
            case "/device/names":
                // Names of devices this account has not bound are not the cloud's: they are skipped.
                for (JsonElement item : body.getAsJsonArray()) {
                    String mac = text(item, "macAddress");
                    if (users.containsKey(mac) && users.get(mac).containsKey(account))
                        modules.get(mac).addProperty("DeviceName", text(item, "deviceName"));
                }
                return "true";
            default:
                throw new Failure(5, "no such call " + path);
        }
    }

    /** The users bound to mac, when account is one of them. */
    private Map<String, String> bound(String account, String mac) throws Failure {
        Map<String, String> bound = users.get(mac);
        if (bound == null || !bound.containsKey(account))
            throw new Failure(102, "module not bound to this account");
        return bound;
    }

    /** Sends the bytes to the controller and reads replyLength bytes back (none for a set-command). */
    private String relay(String mac, String hex, int replyLength) throws Failure {
        String host = hosts.get(mac);
        if (host == null)
            throw new Failure(6, "device offline");
        try (Socket socket = new Socket()) {
            try {
                socket.connect(new InetSocketAddress(host, 5577), 2000);
            } catch (IOException e) {
                throw new Failure(6, "device offline");
            }
            socket.setSoTimeout(3000);
            socket.getOutputStream().write(HexFormat.of().parseHex(hex));
            byte[] reply = new byte[replyLength];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            return HexFormat.of().withUpperCase().formatHex(reply);
        } catch (IOException e) {
            throw new Failure(4, "device did not reply");
        }
    }

    private static String text(JsonElement body, String key) {
        return body.getAsJsonObject().get(key).getAsString();
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";\\s*")) {
                if (pair.startsWith("session="))
                    return pair.substring(8);
            }
        }
        return "";
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** args: port latestVersionCode [controller address ...] (each address is probed). */
    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]));
        cloud.setLatestVersion(Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            try {
                cloud.probe(args[i]);
            } catch (IOException e) {
                System.out.println("CloudStandIn: no module answered at " + args[i]);
            }
        }
        cloud.start();
        System.out.println("CloudStandIn at " + cloud.getBaseUrl() + " knows " + cloud.hosts);
    }
}
