/*
 * Stand-in for the cloud server the app talks to (it can't be had here): a small HTTP server on a
 * port given to it. It issues speech tokens and STS credentials (fresh random values, expiring an
 * hour from now), and answers speech verify and request count from the verify requests it has
 * received for each scene. It answers PATCH_UPDATE from a folder of bundle files, <folder>/<bundle
 * name>/<file name>, whose greatest file name is a bundle's newest version: a bundle whose newest
 * file is greater than the version the app sends is offered as a patch of the engine, with its
 * download url under /files/;
 * one whose version is greater than the newest file is rolled back to it. A .zip file is an effect
 * folder (type 2, its version the name without ".zip"), any other file an engine file (type 1); an
 * answer lists the effect folders first.
 * Start it with: java cloudserver.CloudServer PORT [FOLDER]
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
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

    private final File bundles;

    public CloudServer(int port) throws IOException {
        this(port, null);
    }

    public CloudServer(int port, File bundles) throws IOException {
        this.bundles = bundles;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws/ajx/patch/update", this::patchUpdate);
        server.createContext("/files/", this::serveFile);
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

    /** The newest file of each bundle folder, by name. */
    private Map<String, File> newest() {
        Map<String, File> newest = new java.util.TreeMap<>();
        File[] folders = bundles == null ? null : bundles.listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            File[] files = folder.listFiles(File::isFile);
            if (files != null && files.length > 0) {
                newest.put(folder.getName(), Arrays.stream(files).max((a, b) -> a.getName().compareTo(b.getName())).get());
            }
        }
        return newest;
    }

    private void patchUpdate(HttpExchange ex) throws IOException {
        JSONObject packages = body(ex).getJSONObject("packages");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        JSONArray offered = new JSONArray();
        JSONArray rolledBack = new JSONArray();
        JSONArray info = new JSONArray();
        long total = 0;
        List<Map.Entry<String, File>> entries = new ArrayList<>(newest().entrySet());
        entries.sort(Comparator.comparing(e -> !e.getValue().getName().endsWith(".zip")));
        for (Map.Entry<String, File> e : entries) {
            File file = e.getValue();
            String version = file.getName().replaceFirst("\\.zip$", "");
            boolean folder = !version.equals(file.getName());
            JSONObject item = new JSONObject().fluentPut("name", e.getKey()).fluentPut("version", version)
                    .fluentPut("patchName", version).fluentPut("size", file.length()).fluentPut("type", folder ? 2 : 1)
                    .fluentPut("patchType", folder ? 0 : 1).fluentPut("url", base + e.getKey() + "/" + file.getName())
                    .fluentPut("diffUrl", base + e.getKey() + "/" + file.getName());
            info.add(new JSONObject().fluentPut("name", e.getKey()).fluentPut("fileName", version));
            JSONObject pkg = packages == null ? null : packages.getJSONObject(e.getKey());
            String current = pkg == null ? "" : pkg.getString("current");
            int order = version.compareTo(current == null ? "" : current);
            if (order > 0) {
                offered.add(item.toJSONString());
                total += file.length();
            } else if (order < 0) {
                rolledBack.add(item.toJSONString());
            }
        }
        JSONObject data = new JSONObject();
        data.put("publishOrderId", offered.isEmpty() ? "" : Integer.toHexString(offered.toJSONString().hashCode()));
        JSONArray groups = new JSONArray();
        if (!offered.isEmpty()) {
            groups.add(new JSONObject().fluentPut("bundles", offered.toJSONString()).fluentPut("totalSize", total).toJSONString());
        }
        data.put("groups", groups.toJSONString());
        data.put("bundleInfo", new JSONObject().fluentPut("bundles", info.toJSONString()).toJSONString());
        if (!rolledBack.isEmpty()) {
            data.put("rollbackInfo", new JSONObject().fluentPut("bundles", rolledBack));
        }
        answer(ex, data);
    }

    /** Serves a bundle file, from the byte a Range header asks for. */
    private void serveFile(HttpExchange ex) throws IOException {
        File file = new File(bundles, ex.getRequestURI().getPath().substring("/files/".length()));
        if (!file.getCanonicalPath().startsWith(bundles.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(ex, 200, bytes);
            return;
        }
        int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        send(ex, 206, Arrays.copyOfRange(bytes, Math.min(from, bytes.length), bytes.length));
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
        new CloudServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null).start();
    }
}
