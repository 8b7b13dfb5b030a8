// Stand-in for the upload backend behind Constant.BASE_URL (a server that can't be had): an HTTP server on
// loopback. createUploadVideo gives a videoId, an upload address on this server and an auth that expires
// authLifetimeMs after it is given; refreshUploadVideo gives a new one for a known video. The address takes
// the parts (PUT ?part=N&of=M) and keeps them; each part takes partDelayMs, as on a slow link. getPlayInfo
// answers "not ready" until the upload is complete and for notReadyPolls polls after, then a play entry per
// asked definition ("SD" when none) and a cover.
package vodbackend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class VodBackend {
    public volatile long authLifetimeMs = 3_000_000;
    public volatile long partDelayMs;
    public volatile int notReadyPolls = 1;
    /** The videos by id. */
    public final Map<String, Video> videos = new ConcurrentHashMap<>();
    private final Map<String, Auth> auths = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public static class Video {
        public final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();
        public volatile boolean complete;
        public volatile int refreshes;
        public volatile int polls;
    }

    private static class Auth {
        final String videoId;
        final long expires;

        Auth(String videoId, long expires) {
            this.videoId = videoId;
            this.expires = expires;
        }
    }

    public VodBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        if (path.equals("/aliyunvod/createUploadVideo")) {
            reply = create(gson.fromJson(body, Map.class));
        } else if (path.equals("/aliyunvod/refreshUploadVideo")) {
            reply = refresh(form(body).get("videoId"));
        } else if (path.equals("/aliyunvod/getPlayInfo")) {
            reply = playInfo(gson.fromJson(body, Map.class));
        } else if (path.startsWith("/vod/") && exchange.getRequestMethod().equals("PUT")) {
            status = part(exchange, path.substring(5, path.lastIndexOf('.')), raw);
            reply = status == 200 ? "" : "AuthExpired";
        } else {
            status = 404;
            reply = "not found: " + path;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String create(Map<?, ?> params) {
        Object cateId = params.get("cateId");
        if (cateId == null || !cateId.toString().matches("\\d+")) {
            return fail("InvalidCateId", "cateId is not a number: " + cateId);
        }
        String videoId = UUID.randomUUID().toString().replace("-", "");
        videos.put(videoId, new Video());
        return ok(Map.of("videoId", videoId, "uploadAddress", url() + "vod/" + videoId + ".mp4",
                "uploadAuth", newAuth(videoId), "requestId", UUID.randomUUID().toString()));
    }

    private String refresh(String videoId) {
        Video video = videoId == null ? null : videos.get(videoId);
        if (video == null) {
            return fail("InvalidVideo.NotFound", "unknown videoId: " + videoId);
        }
        video.refreshes++;
        return ok(Map.of("videoId", videoId, "uploadAuth", newAuth(videoId)));
    }

    private int part(HttpExchange exchange, String videoId, byte[] bytes) {
        Auth auth = auths.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        Video video = videos.get(videoId);
        if (video == null || auth == null || !auth.videoId.equals(videoId) || System.currentTimeMillis() >= auth.expires) {
            return 403;
        }
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        try {
            Thread.sleep(partDelayMs);
        } catch (InterruptedException e) {
            return 500;
        }
        video.parts.put(Integer.parseInt(query.get("part")), bytes);
        video.complete = video.parts.size() == Integer.parseInt(query.get("of"));
        return 200;
    }

    private String playInfo(Map<?, ?> params) {
        String videoId = String.valueOf(params.get("videoId"));
        Video video = videos.get(videoId);
        if (video == null) {
            return fail("InvalidVideo.NotFound", "unknown videoId: " + videoId);
        }
        if (!video.complete || video.polls++ < notReadyPolls) {
            return fail("InvalidVideo.NoneStream", "the video is not ready");
        }
        int size = 0;
        for (byte[] part : video.parts.values()) {
            size += part.length;
        }
        Object asked = params.get("definition");
        List<Object> playInfoList = new ArrayList<>();
        for (String definition : (asked == null || asked.toString().isEmpty() ? "SD" : asked.toString()).split(",")) {
            playInfoList.add(Map.of("definition", definition, "size", size,
                    "playURL", url() + "play/" + videoId + "/" + definition + ".mp4"));
        }
        return ok(Map.of("playInfoList", playInfoList,
                "videoBase", Map.of("videoId", videoId, "coverURL", url() + "cover/" + videoId + ".jpg")));
    }

    private String newAuth(String videoId) {
        String auth = UUID.randomUUID().toString();
        auths.put(auth, new Auth(videoId, System.currentTimeMillis() + authLifetimeMs));
        return auth;
    }

    private String ok(Object data) {
        return gson.toJson(Map.of("code", "200", "success", true, "msg", "OK", "data", data));
    }

    private String fail(String code, String msg) {
        return gson.toJson(Map.of("code", code, "success", false, "msg", msg));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
