/*
 * Stand-in for the cloud server the app talks to (it can't be had here): a small HTTP server on a
 * port given to it. It issues speech tokens and STS credentials (fresh random values, expiring an
 * hour from now), and answers speech verify and request count from the verify requests it has
 * received for each scene. Start it with: java cloudserver.CloudServer PORT
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {

    static final long TTL_SECONDS = 3600;

    private final HttpServer server;
    private final Map<String, Integer> verifies = new ConcurrentHashMap<>();

    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws/speech/token", ex -> answer(ex, new JSONObject()
                .fluentPut("token", UUID.randomUUID().toString())
                .fluentPut("expireTime", Instant.now().getEpochSecond() + TTL_SECONDS)));
        server.createContext("/ws/speech/sts", ex -> answer(ex, new JSONObject()
                .fluentPut("stsAccessKeyId", "STS." + UUID.randomUUID())
                .fluentPut("stsAccessKeySecret", UUID.randomUUID().toString())
                .fluentPut("stsToken", UUID.randomUUID().toString())
                .fluentPut("expiration", Instant.now().plusSeconds(TTL_SECONDS).toString())));
        server.createContext("/ws/speech/verify", ex -> {
            String scene = body(ex).getString("limitScene");
            int count = verifies.merge(scene, 1, Integer::sum);
            answer(ex, new JSONObject().fluentPut("limitScene", scene).fluentPut("verified", true).fluentPut("count", count));
        });
        server.createContext("/ws/speech/count", ex -> {
            String scene = body(ex).getString("limitScene");
            answer(ex, new JSONObject().fluentPut("limitScene", scene).fluentPut("count", verifies.getOrDefault(scene, 0)));
        });
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    /** Answers {"code": 1, "msg": "ok", "data": data as text}. */
    static void answer(HttpExchange ex, JSONObject data) throws IOException {
        send(ex, 200, new JSONObject().fluentPut("code", 1).fluentPut("msg", "ok").fluentPut("data", data.toJSONString()).toJSONString()
                .getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new CloudServer(Integer.parseInt(args[0])).start();
    }
}
