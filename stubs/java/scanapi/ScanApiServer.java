// Stand-in for the remote scanning API, which can't be reached here: a small working server on
// 127.0.0.1 for the tests and the example. It serves the calls the SDK's request classes make and
// answers from its own state. Whoever starts it hands it the APKs it knows and the link codes it
// accepts.
package scanapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ScanApiServer {

    /** What the server keeps of a device. */
    public static class Device {
        public String token;
        public boolean created;
        public List<String> apks = new ArrayList<>();
        public String registrationId;
        /** Installer of each APK, by sha256. */
        public final Map<String, String> sources = new HashMap<>();
    }

    private final HttpServer mServer;
    private final Map<String, JSONObject> mApks = new HashMap<>();
    private final Set<String> mStored = new HashSet<>();
    private final Set<String> mLinkCodes = new HashSet<>();
    private final Map<String, Device> mDevices = new HashMap<>();
    private int mTooManyRequests;

    public ScanApiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
    }

    /** @return the base URL, such as http://127.0.0.1:PORT */
    public String start() {
        mServer.start();
        return getBaseUrl();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized void addApk(String sha256, String app, String packageName, long size,
                                    boolean analyzed, boolean trusted, boolean detected) {
        mApks.put(sha256, new JSONObject(Map.of("sha256", sha256, "app", app, "package_name", packageName,
                "size", size, "analyzed", analyzed, "trusted", trusted, "detected", detected)));
    }

    public synchronized void markDetected(String sha256) throws JSONException {
        mApks.get(sha256).put("analyzed", true).put("detected", true);
    }

    /** The server holds this APK's file, without a record of it. */
    public synchronized void addStored(String sha256) {
        mStored.add(sha256);
    }

    public synchronized boolean isStored(String sha256) {
        return mStored.contains(sha256) || mApks.containsKey(sha256);
    }

    public synchronized void addLinkCode(String code) {
        mLinkCodes.add(code);
    }

    /** The next that many lookups of an APK are answered 429, too many requests. */
    public synchronized void answerTooManyRequests(int lookups) {
        mTooManyRequests = lookups;
    }

    public synchronized Device device(String androidId) {
        return mDevices.get(androidId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object reply;
        try {
            reply = answer(exchange, new String(body, StandardCharsets.UTF_8), body);
        } catch (JSONException e) {
            reply = 400;
        }
        int status = reply instanceof Integer ? (Integer) reply : 200;
        if (reply instanceof Integer) {
            reply = "{\"status\": " + status + "}";
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** @return the JSON to send with 200, or a status to send alone. */
    private Object answer(HttpExchange exchange, String text, byte[] body) throws JSONException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String sdkToken = exchange.getRequestHeaders().getFirst("X-SDK-TOKEN");
        if (sdkToken == null || sdkToken.isEmpty()) {
            return 401;
        }
        if (method.equals("POST") && path[0].equals("register_device")) {
            String androidId = new JSONObject(text).getString("android_id");
            Device device = mDevices.computeIfAbsent(androidId, id -> new Device());
            device.token = UUID.randomUUID().toString();
            return new JSONObject().put("token", device.token).put("device_exists", device.created);
        }
        Device caller = null;
        for (Device device : mDevices.values()) {
            if (("Token " + device.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                caller = device;
            }
        }
        Device named = !path[0].equals("devices") ? caller
                : mDevices.get(path.length > 1 ? path[1] : new JSONObject(text).getString("android_id"));
        if (caller == null || caller != named) {
            return 401;
        }
        String route = method + " " + path[0] + "/" + path.length;
        switch (route) {
            case "POST devices/1":
                caller.created = true;
                return 201;
            case "PUT devices/2":
                JSONArray apks = new JSONObject(text).optJSONArray("apks");
                caller.apks = apks == null ? new ArrayList<>() : hashes(apks);
                return new JSONObject();
            case "PATCH devices/3":
                caller.registrationId = new JSONObject(text).getString("registration_id");
                return new JSONObject();
            case "POST devices/3":
                JSONArray sources = new JSONObject(text).getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject source = sources.getJSONObject(i);
                    caller.sources.put(source.getString("apk"), source.optString("apk_source", null));
                }
                return new JSONObject();
            case "GET device_link/3":
                if (!mLinkCodes.remove(path[1])) {
                    return 404;
                }
                caller.token = UUID.randomUUID().toString();
                return new JSONObject().put("token", caller.token);
            case "GET apks/2":
                if (mTooManyRequests > 0) {
                    mTooManyRequests--;
                    return 429;
                }
                return mApks.containsKey(path[1]) ? mApks.get(path[1]) : 404;
            case "GET apks/3":
                return new JSONObject().put("upload_url", getBaseUrl() + "/upload/" + path[1]);
            case "POST upload/2":
                return upload(path[1], exchange.getRequestHeaders().getFirst("Content-Type"), body);
            case "POST check_apks/1":
                JSONArray detected = new JSONArray();
                for (String hash : hashes(new JSONArray(text))) {
                    if (mApks.containsKey(hash) && mApks.get(hash).getBoolean("detected")) {
                        detected.put(hash);
                    }
                }
                return detected;
            case "POST check_stored_apks/1":
                JSONArray stored = new JSONArray();
                for (String hash : hashes(new JSONArray(text))) {
                    stored.put(new JSONObject().put("sha256", hash).put("stored", isStored(hash)));
                }
                return stored;
            default:
                return 404;
        }
    }

    private static List<String> hashes(JSONArray array) throws JSONException {
        List<String> hashes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            hashes.add(array.getString(i));
        }
        return hashes;
    }

    /** Keeps the multipart part "file" when its bytes have the sha256 of the upload URL. */
    private Object upload(String sha256, String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        int part = raw.indexOf("name=\"file\"");
        if (part < 0) {
            return 400;
        }
        int start = raw.indexOf("\r\n\r\n", part) + 4;
        byte[] file = Arrays.copyOfRange(body, start, raw.indexOf("\r\n" + boundary, start));
        try {
            if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)).equals(sha256)) {
                return 400;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        mStored.add(sha256);
        return 201;
    }
}
