/*
 * Runs SpeechTokenManager against a local CloudServer on an OS-chosen port, pointing the manager
 * at it by writing the loopback URL into the shared preferences under MultiCloudService.DOMAIN.
 * Every manager call reports through a callback; await passes it a CompletableFuture's complete
 * method and blocks up to 10 seconds, so a null result means the call failed. The tests cover the
 * answers of four requests, renewal of a cached token near expiry, and failures (no server, a
 * non-JSON body) that give null and leave the cached token untouched. The manager is a singleton,
 * so tokens saved by cacheToken carry into later calls of the same test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bailongma.android.multicloud.MultiCloudService;

import cloudserver.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTokenManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SpeechTokenManager manager = SpeechTokenManager.getInstance();
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port; getPort then reads the one actually bound.
        server = new CloudServer(0).start();
        pointAt(server.getPort());
    }

    private void pointAt(int port) {
        // commit writes synchronously, so the domain is in place before the first request reads
        // it.
        app.getSharedPreferences(MultiCloudService.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(MultiCloudService.DOMAIN, "http://"
                        + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port)
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String await(Consumer<CompletableFuture<String>> call) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        call.accept(result);
        // get throws a TimeoutException after 10 seconds, which fails the test if the callback is
        // never called.
        return result.get(10, TimeUnit.SECONDS);
    }

    private String token() throws Exception {
        String json = await(f -> manager.fetchSpeechToken(app, f::complete));
        // Passes null through, so the failure cases can assertNull; otherwise extracts the token
        // field.
        return json == null ? null : new JSONObject(json).getString("token");
    }

    private void cacheToken(String token, long secondsLeft) {
        // The expiry is in epoch seconds, matching the server's expireTime; for example,
        // secondsLeft 400 gives now plus 400.
        long expire = System.currentTimeMillis() / 1000 + secondsLeft;
        // Builds the {token, expireTime} JSON by hand and saves it after encoding it with
        // AppInfo.encode.
        manager.saveSpeechToken(AppInfo.getInstance().encode(
                "{\"token\":\"" + token + "\",\"expireTime\":" + expire + "}"));
    }

    @Test
    public void speechServicesAnswerThroughTheCloud() throws Exception {
        String json = await(f -> manager.fetchSpeechToken(app, f::complete));
        JSONObject config = new JSONObject(json);
        // The server's token answer carries only token and expireTime, so app_key and workspace
        // are added by the manager.
        assertEquals("driver-speech", config.getString("app_key"));
        assertEquals(SpeechUtils.getWorkspace(app), config.getString("workspace"));
        // The server makes a new UUID on every token request, so an equal token shows that the
        // second fetch made no request.
        assertEquals(config.getString("token"), token()); // the cached token is used again

        JSONObject tts = new JSONObject(await(f -> manager.fetchTtsCredentials(app, f::complete)));
        // The server sends stsAccessKeyId as "STS." plus a UUID; the manager returns it under
        // ak_id.
        assertTrue(tts.getString("ak_id").startsWith("STS."));
        assertFalse(tts.getString("sts_token").isEmpty());
        assertTrue(AjxPerformanceTrackerTest.logs("ALC", "stats/requestSTS 1 ok").size() > 0);

        JSONObject verify = new JSONObject(await(f -> manager.requestSpeechVerify(f::complete)));
        assertEquals("asr_transfer", verify.getString("limitScene"));
        JSONObject count = new JSONObject(await(f -> manager.requestSpeechRequestCount(f::complete)));
        // Each test starts a new server with empty per-scene counts, so one verify for
        // asr_transfer gives a count of 1.
        assertEquals(1, count.getInt("count"));
    }

    @Test
    public void tokenNearExpiryIsRenewed() throws Exception {
        // With 400 seconds left, the cached token is returned unchanged.
        cacheToken("fresh", 400);
        assertEquals("fresh", token());
        // With 200 seconds left, the token is replaced, so the renewal threshold lies between 200
        // and 400 seconds.
        cacheToken("old", 200);
        String renewed = token();
        assertNotEquals("old", renewed);
        // The renewed token is cached, so the next fetch returns it again.
        assertEquals(renewed, token());
    }

    @Test
    public void failedAnswerGivesNullAndKeepsTheCache() throws Exception {
        cacheToken("old", 200);
        String cached = manager.getSpeechToken();
        // With the server stopped, each request fails to connect.
        server.stop();

        assertNull(token());
        assertNull(await(f -> manager.requestSpeechVerify(f::complete)));
        // A failed fetch does not overwrite or clear the cached token.
        assertEquals(cached, manager.getSpeechToken());

        // an answer that is no JSON
        HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbled.createContext("/", exchange -> {
            // The declared length 8 matches the byte count of "not json"; the status is 200, so
            // only parsing can fail.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("not json".getBytes());
            exchange.close();
        });
        garbled.start();
        // Points the manager's domain at the garbled server for the calls below.
        pointAt(garbled.getAddress().getPort());
        try {
            assertNull(token());
            assertNull(await(f -> manager.fetchTtsCredentials(app, f::complete)));
            assertNull(await(f -> manager.requestSpeechVerify(f::complete)));
            assertNull(await(f -> manager.requestSpeechRequestCount(f::complete)));
        } finally {
            // Stopped in finally, so its port is released even when an assertion fails.
            garbled.stop(0);
        }
        assertEquals(cached, manager.getSpeechToken());
    }
}
