// Stand-in for the SDK's servers, which can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver that speaks the protocol the SDK's request code expects (token, user info,
// ASNS user input, PP beacon auth, the S3 list and notice files, event logs, the conversion
// measurement). It computes every answer from the JSON files in its data folder (stubs/data)
// and from what it is sent, and records each request.
// Run the SDK with -Dpp.server.url=<baseUrl()> to point every request at it.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class LocalServer {

    /** One request as received. Header names compare case-insensitively. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers,
                String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    private interface Route {
        Reply answer(Request request) throws IOException;
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final String location;

        Reply(int status, byte[] body, String contentType) {
            this(status, body, contentType, null);
        }

        Reply(int status, byte[] body, String contentType, String location) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
            this.location = location;
        }
    }

    /** S3 file path after the app key -> the data file that it is built from. */
    private static final Map<String, String> LIST_FILES = Map.of(
            "app_config.json.gz", "app_config.json",
            "beacon/beacon_list.json.gz", "beacon_list.json",
            "beacon/ppbeacon_list.json.gz", "ppbeacon_list.json",
            "geoarea/geoarea_list.json.gz", "geoarea_list.json",
            "wifi/wifi_list.json.gz", "wifi_list.json");
    private static final Pattern NOTICE_FILE =
            Pattern.compile("notice/(wifi_tag_id|geoarea_tag_id)/([^/]+)/notice_list\\.json\\.gz");
    private static final List<String> NOTICE_LISTS =
            List.of("notices", "condition_notices", "data_notices", "condition_data_notices");
    private static final String LOCAL_DATE = "yyyy-MM-dd HH:mm:ss";

    private final HttpServer server;
    private final File dataDir;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private LocalServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        routes.put("POST /api/gettoken/", this::token);
        routes.put("POST /api/getuserinfo", this::userInfo);
        routes.put("POST /asns/user/input", this::userInput);
        routes.put("POST /api/beaconauth", this::beaconAuth);
        routes.put("GET /conversion", this::conversion);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving the data folder on 127.0.0.1; port 0 takes a free port. */
    public static LocalServer start(int port, File dataDir) throws IOException {
        LocalServer localServer = new LocalServer(port, dataDir);
        localServer.server.start();
        return localServer;
    }

    /** http://127.0.0.1:port, the value for pp.server.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        return Collections.unmodifiableList(requests);
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, data folder (e.g. 8080 stubs/data). */
    public static void main(String[] args) throws IOException {
        LocalServer localServer = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Local server on " + localServer.baseUrl() + ", data in " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                query, headers, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(request);
        System.out.println(request.method + " " + request.path + (rawQuery == null ? "" : "?" + rawQuery)
                + (request.body.isEmpty() ? "" : " " + request.body));

        Route route = routes.get(request.method + " " + request.path);
        if (route == null && "GET".equals(request.method)) {
            route = query.containsKey("cp_type") ? this::log : this::s3File;
        }
        Reply reply;
        try {
            reply = route == null ? error(404, "no route for " + request.method + " " + request.path)
                    : route.answer(request);
        } catch (IllegalArgumentException | ClassCastException e) {
            reply = error(400, "bad request: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            reply = error(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * Fresh random credentials valid for one day; app_key and uuid are required. The app key's
     * "remote_stop" in apps.json, if any, goes into the answer.
     */
    private Reply token(Request request) throws IOException {
        Map<String, Object> body = jsonObject(request.body);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (body.get("app_key") == null || body.get("uuid") == null) {
            answer.put("status_code", 4000L);
            answer.put("message", "app_key and uuid are required");
            return json(answer);
        }
        answer.put("status_code", 2000L);
        answer.put("access_key_id", "LSK" + HexFormat.of().withUpperCase().formatHex(randomBytes(8)));
        answer.put("secret_access_key", Base64.getEncoder().encodeToString(randomBytes(30)));
        answer.put("session_token", Base64.getEncoder().encodeToString(randomBytes(90)));
        answer.put("expiration", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .withZone(ZoneOffset.UTC).format(Instant.now().plusSeconds(24 * 60 * 60)));
        Object app = new File(dataDir, "apps.json").exists() ? readData("apps.json").get(body.get("app_key")) : null;
        if (app instanceof Map && ((Map<?, ?>) app).get("remote_stop") != null) {
            answer.put("remote_stop", ((Map<?, ?>) app).get("remote_stop"));
        }
        return json(answer);
    }

    /** The user of users.json whose uuid matches, or the only user there. */
    private Reply userInfo(Request request) throws IOException {
        Object uuid = jsonObject(request.body).get("uuid");
        List<?> users = (List<?>) readData("users.json").get("users");
        Map<?, ?> user = users.size() == 1 ? (Map<?, ?>) users.get(0) : null;
        for (Object candidate : users) {
            if (String.valueOf(uuid).equalsIgnoreCase(String.valueOf(((Map<?, ?>) candidate).get("uuid")))) {
                user = (Map<?, ?>) candidate;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (user == null) {
            answer.put("status_code", 4004L);
            answer.put("message", "no user with uuid " + uuid);
            return json(answer);
        }
        answer.put("status_code", 2000L);
        user.forEach((key, value) -> {
            if (!"uuid".equals(key)) {
                answer.put((String) key, value);
            }
        });
        return json(answer);
    }

    /** Takes the device's push registration; answers with the uuid and token it recorded. */
    private Reply userInput(Request request) {
        Map<String, Object> body = jsonObject(request.body);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", 2000L);
        answer.put("uuid", body.get("uuid"));
        answer.put("device_token", body.get("device_token"));
        return json(answer);
    }

    /**
     * PP beacon auth. encrypted_packet is the 20 payload bytes of a PP frame, read by the SDK's rule
     * (ble.AdvertisementParser): bytes 0..7 the beacon key, 8..19 the body XORed with the hashkey,
     * whose first 7 bytes decode to the beacon's date digits (yyyyMMddHHmmss). The beacon of
     * ppbeacon_list.json with that key is answered with the date read from the packet and now as
     * server date, with which the SDK then decodes the beacon's packets.
     */
    private Reply beaconAuth(Request request) throws IOException {
        byte[] packet = Base64.getDecoder().decode(String.valueOf(jsonObject(request.body).get("encrypted_packet")));
        if (packet.length != 20) {
            throw new IllegalArgumentException("encrypted_packet is not 20 bytes");
        }
        String key = HexFormat.of().formatHex(packet, 0, 8);
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Object item : (List<?>) readData("ppbeacon_list.json").get("data")) {
            Map<?, ?> beacon = (Map<?, ?>) item;
            if (key.equalsIgnoreCase(String.valueOf(beacon.get("beaconkey")))) {
                byte[] hash = HexFormat.of().parseHex(String.valueOf(beacon.get("hashkey")));
                StringBuilder digits = new StringBuilder();
                for (int i = 0; i < 7; i++) {
                    digits.append(HexFormat.of().toHexDigits((byte) (packet[8 + i] ^ hash[i % 8])));
                }
                Matcher date = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})").matcher(digits);
                if (!date.matches()) {
                    answer.put("status_code", 4001L);
                    answer.put("message", "the packet does not decode with the hashkey of " + key);
                    return json(answer);
                }
                answer.put("status_code", 2000L);
                answer.put("product_no", beacon.get("product_no"));
                answer.put("beaconkey", beacon.get("beaconkey"));
                answer.put("hashkey", beacon.get("hashkey"));
                answer.put("beacon_date", date.replaceFirst("$1-$2-$3 $4:$5:$6"));
                answer.put("server_date", localDate(System.currentTimeMillis()));
                return json(answer);
            }
        }
        answer.put("status_code", 4004L);
        answer.put("message", "no PP beacon with key " + key);
        return json(answer);
    }

    /** The conversion measurement: sends the browser back to cv_url with t = md5(token). */
    private Reply conversion(Request request) {
        String callback = request.query.get("cv_url");
        String token = request.query.get("token");
        if (callback == null || token == null) {
            throw new IllegalArgumentException("cv_url and token are required");
        }
        String location = callback + (callback.contains("?") ? "&" : "?") + "t=" + md5(token);
        return new Reply(302, location.getBytes(StandardCharsets.UTF_8), "text/plain", location);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An event log: success is the 2xx status; the body tells the type and how many came so far. */
    private Reply log(Request request) {
        String type = request.query.get("cp_type");
        long count = requests.stream().filter(r -> type.equals(r.query.get("cp_type"))).count();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", 2000L);
        answer.put("cp_type", type);
        answer.put("received", count);
        return json(answer);
    }

    /** GET /<any app key>/<file>: a list or notice file built from the data, gzipped. */
    private Reply s3File(Request request) throws IOException {
        // parts[1], the app key, is never read, so every app key gets the same files.
        String[] parts = request.path.split("/", 3);
        String file = parts.length < 3 ? "" : parts[2];
        Matcher notice = NOTICE_FILE.matcher(file);
        String dataName = notice.matches() ? "notices.json" : LIST_FILES.get(file);
        if (dataName == null) {
            // Amazon S3 answers a missing key with 404 and an XML error body. Here the body is
            // JSON.
            return error(404, "no file " + file);
        }
        Map<String, Object> content = readData(dataName);
        if (notice.matches()) {
            Map<?, ?> byTag = (Map<?, ?>) content.get(notice.group(1));
            @SuppressWarnings("unchecked")
            Map<String, Object> lists =
                    byTag == null ? null : (Map<String, Object>) byTag.get(notice.group(2));
            if (lists == null) {
                return error(404, "no notices for " + notice.group(1) + " " + notice.group(2));
            }
            content = lists;
            liven(content);
        }
        content.put("status_code", 2000L);
        content.put("created", localDate(new File(dataDir, dataName).lastModified()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(Json.write(content).getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, bytes.toByteArray(), "application/gzip");
    }

    /** A notice without publish dates is published from an hour ago for thirty days. */
    @SuppressWarnings("unchecked")
    private static void liven(Map<String, Object> lists) {
        long now = System.currentTimeMillis();
        for (String name : NOTICE_LISTS) {
            for (Object item : lists.get(name) == null ? List.of() : (List<?>) lists.get(name)) {
                Map<String, Object> notice = (Map<String, Object>) item;
                notice.putIfAbsent("publish_start", localDate(now - 60 * 60 * 1000L));
                notice.putIfAbsent("publish_end", localDate(now + 30L * 24 * 60 * 60 * 1000));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readData(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
        return (Map<String, Object>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonObject(String text) {
        return (Map<String, Object>) Json.parse(text);
    }

    /** In the default zone, which the SDK also parses these dates in. */
    private static String localDate(long millis) {
        return DateTimeFormatter.ofPattern(LOCAL_DATE).withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(millis));
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static Reply json(Map<String, Object> answer) {
        return new Reply(200, Json.write(answer).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static Reply error(int status, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("message", message);
        return new Reply(status, Json.write(answer).getBytes(StandardCharsets.UTF_8), "application/json");
    }
}
