/*
 * Exercises the AJX bundle update flow against a local CloudServer that serves files from a
 * temporary folder. The flow covers update checks, downloads, recorded versions, install queues,
 * and what a later app start loads. Each test writes the bundle files it wants offered, triggers
 * the manager, then polls with await until the asynchronous work shows the expected state. await
 * drains the looper between checks. Setup stores the server's loopback address as the
 * MultiCloudService domain, so the manager's requests reach that server. The manager is a shared
 * singleton, so tests clear the in-memory fields they rely on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AjxBaseLoadTest.idle;
import static unnamed.AjxBaseLoadTest.setOneApp;
import static unnamed.AjxBaseLoadTest.write;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.autonavi.jni.ajx3.platform.ackor.AjxFileInfo;
import com.autonavi.minimap.ajx3.Ajx;
import com.autonavi.minimap.ajx3.core.JsFunctionCallback;
import com.bailongma.android.multicloud.MultiCloudService;

import cloudserver.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AjxUpdateTest {

    /**
     * A fresh root per test keeps one test's served bundles out of the next test's listing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Process-wide singleton, so fields such as cachedPublishId, the loader queues and
     * lastFetchTime can carry over between tests unless a test resets them.
     */
    private final AjxBundleManager manager = AjxBundleManager.getInstance();
    private File served;
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // Draining first keeps the start-up load from running into the work the test triggers
        // next.
        idle(); // the base load of the app start
        served = folder.newFolder("bundles");
        // Port 0 lets the server pick any free port; getPort reports it for the domain written
        // below.
        server = new CloudServer(0, served).start();
        // commit writes synchronously, so the domain is stored before any check is triggered.
        app.getSharedPreferences(MultiCloudService.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(MultiCloudService.DOMAIN, "http://"
                        + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort())
                .commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Restores one-app mode to off after the tests that switch it on.
        setOneApp(false);
    }

    /**
     * Polls the condition until it holds, failing with "timed out" once 10 seconds pass. Between
     * polls it runs idle() so posted looper work can progress, then sleeps 20 ms so background
     * threads can move. A condition that is already true returns at once without idling.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Resolves to the manager's bundle dir, then the bundle name, then the file, e.g.
     * <bundleDir>/ajx_bundle_driver/driver_0002.
     */
    private File inBundleDir(String bundle, String file) {
        return new File(manager.getBundleDirPath() + "/" + bundle, file);
    }

    @Test
    public void checkDownloadsNewerBundlesAndRecordsThem() throws Exception {
        // The server offers driver_0001 and driver_0002 but only the base of the resource bundle.
        // The driver is expected to move to driver_0002 while the resource stays at
        // driver_resource_0001.
        write(new File(served, "ajx_bundle_driver/driver_0001"), "base");
        write(new File(served, "ajx_bundle_driver/driver_0002"), "newer js");
        write(new File(served, "ajx_bundle_driver_resource/driver_resource_0001"), "base");

        // Clearing the publish id gives await its signal: it turns non-null once the check has
        // recorded the id it applied.
        manager.cachedPublishId = null;
        manager.checkBundleUpdate("1");
        await(() -> manager.cachedPublishId != null);

        assertTrue(inBundleDir("ajx_bundle_driver", "driver_0002").isFile());
        assertEquals("driver_0002", manager.bundleInfoMap.get("ajx_bundle_driver").getCurrentVersion());
        assertEquals("driver_resource_0001", manager.bundleInfoMap.get("ajx_bundle_driver_resource").getCurrentVersion());
        assertFalse(manager.cachedPublishId.isEmpty());
        // Advancing the main looper clock by 10 s runs delayed posts, so the download state
        // message is in posted before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The last posted entry is [event name, JSON payload]. Its downloadVersion lists the
        // downloaded bundle as name:version followed by a semicolon.
        String[] state = Ajx.getInstance().posted.get(Ajx.getInstance().posted.size() - 1);
        assertEquals("download_patch_state", state[0]);
        assertEquals("ajx_bundle_driver:driver_0002;", new JSONObject(state[1]).getString("downloadVersion"));

        // an answer with the publish id just applied is skipped
        assertTrue(manager.isPublishIdUnchanged(new JSONObject().put("publishOrderId", manager.cachedPublishId)));
        assertFalse(manager.isPublishIdUnchanged(new JSONObject().put("publishOrderId", "other")));
        // a "2" check within the interval sends nothing
        long last = manager.lastFetchTime;
        manager.checkBundleUpdate("2");
        assertEquals(last, manager.lastFetchTime);

        // the next start loads the patch; after an app version change it loads the shipped base
        startAgain();
        // After startAgain rebuilds the in-memory state, the loaded driver version comes from the
        // downloaded patch.
        assertEquals("driver_0002", AjxFileInfo.getLoadedDiffAjxFileVersion("ajx_bundle_driver"));
        // A stored engine version code of 0 differs from the app's code, which the next start
        // treats as an app version change. It then loads the shipped driver_0001 and deletes the
        // downloaded driver_0002.
        PrefStore.setEngineVersionCode(app, 0);
        startAgain();
        assertEquals("driver_0001", AjxFileInfo.getLoadedDiffAjxFileVersion("ajx_bundle_driver"));
        assertFalse(inBundleDir("ajx_bundle_driver", "driver_0002").exists());
    }

    /** An app start, with nothing in memory. */
    private void startAgain() {
        // Emptying both in-memory collections makes onCreate rebuild them from disk and
        // preferences, as a new process would; idle lets that load finish.
        manager.bundleNames.clear();
        manager.bundleInfoMap.clear();
        ((Application) app).onCreate();
        idle();
    }

    @Test
    public void failedDownloadIsKeptAndFetchedByTheNextCheck() throws Exception {
        // driver_0005 is listed but its download fails, so the first check must leave the driver
        // at driver_0001.
        File listed = listedButMissing("ajx_bundle_driver/driver_0005");

        manager.checkBundleUpdate("1");
        // Waits until hot updating stops and PrefStore holds groups, which shows the failed
        // download was stored for later rather than dropped.
        await(() -> !manager.engineLoader.isHotUpdating() && !PrefStore.readGroups(app).isEmpty());
        assertEquals("driver_0001", manager.bundleInfoMap.get("ajx_bundle_driver").getCurrentVersion());

        // Replacing the link with a real empty file makes the same path downloadable. The next
        // check can then install driver_0005 from the stored entry.
        Files.delete(listed.toPath());
        write(listed, "");
        manager.checkBundleUpdate("1");
        await(() -> "driver_0005".equals(manager.bundleInfoMap.get("ajx_bundle_driver").getCurrentVersion()));
        assertTrue(inBundleDir("ajx_bundle_driver", "driver_0005").isFile());
    }

    @Test
    public void requestInstallsTheEngineThenFindsItValid() throws Exception {
        // stopServer turns one-app mode off again.
        setOneApp(true);
        write(new File(served, "ajx_bundle_driver/driver_0002"), "engine js");
        // The resource bundle is served as a zip holding saas/const/const_app.json. The productId
        // "p1" read back from AppConfig below shows the archive was unpacked and its config
        // applied.
        new File(served, "ajx_bundle_driver_resource").mkdir();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                new File(served, "ajx_bundle_driver_resource/res_0003.zip")))) {
            zip.putNextEntry(new ZipEntry("saas/const/const_app.json"));
            zip.write("{\"productId\":\"p1\",\"eid\":\"driver\"}".getBytes(StandardCharsets.UTF_8));
        }
        List<Object> answers = new ArrayList<>();
        // Records the first argument of each answer, which these tests compare with true or false.
        JsFunctionCallback callback = args -> answers.add(args[0]);

        manager.requestPatchUpdate(callback);
        openPageHost();
        await(() -> answers.size() == 1);

        assertEquals(true, answers.get(0));
        assertEquals("p1", AppConfig.INSTANCE.getStorage().getString("productId", ""));
        // The resource version is kept in the engine map, and getBundleDir resolves it under the
        // engine dir as engineDir/res_0003 rather than under the bundle dir.
        assertEquals("res_0003", manager.engineBundleInfoMap.get("ajx_bundle_driver_resource").getCurrentVersion());
        assertEquals(manager.getEngineDirPath() + "/res_0003", manager.getBundleDir("ajx_bundle_driver_resource"));
        assertTrue(new File(manager.getEngineDirPath(), "engineBundleInfo.json").isFile());
        assertTrue(inBundleDir("ajx_bundle_driver", "driver_0002").isFile());

        // as after a restart: nothing is left to download and the engine is valid: source 2
        manager.engineBundleNames.clear();
        manager.engineBundleInfoMap.clear();
        manager.requestPatchUpdate(callback);
        openPageHost();
        await(() -> answers.size() == 2);
        // The ajx_cache preference state_4 is read to confirm that the second request's outcome
        // was stored as 1.
        assertEquals(1, app.getSharedPreferences("ajx_cache", 0).getInt("state_4", 0));
    }

    /** A file the server lists but answers 404 for: the link points outside the served folder. */
    private File listedButMissing(String path) throws Exception {
        // The link's target is a new temporary file outside the served folder. The server lists
        // the path but fails the download, and later replacing the link makes the same path
        // fetchable.
        File listed = new File(served, path);
        // createSymbolicLink does not create parent folders, so they are made first.
        listed.getParentFile().mkdirs();
        Files.createSymbolicLink(listed.toPath(), folder.newFile().toPath());
        return listed;
    }

    @Test
    public void failedInstallAnswersFalseAndStaysQueued() throws Exception {
        setOneApp(true);
        listedButMissing("ajx_bundle_driver/driver_0006");
        List<Object> answers = new ArrayList<>();

        manager.requestPatchUpdate(args -> answers.add(args[0]));
        openPageHost();
        // Waits for both the false answer and the failed bundle to be queued, since either can
        // come first.
        await(() -> answers.size() == 1 && !manager.bundleLoader.readyBundles.isEmpty());
        assertEquals(false, answers.get(0));
        // The failed bundle stays at the head of readyBundles for a later retry.
        assertEquals("driver_0006", manager.bundleLoader.readyBundles.get(0).patchName);

        // resuming stores the unfinished queue, which a new loader (after a restart) takes up
        manager.bundleLoader.resumeAll();
        HotUpdateManager restarted = new HotUpdateManager(app);
        assertTrue(restarted.restoreFromCache());
        await(() -> !restarted.readyBundles.isEmpty());
        assertEquals("driver_0006", restarted.readyBundles.get(0).patchName);
        // Ends the shared manager's pending work before later tests run.
        manager.cancelLoading();
    }

    /**
     * Creates a PageHostActivity only when PageStack has none, so repeated calls within a test
     * reuse the existing host.
     */
    private void openPageHost() {
        if (!PageStack.hasHost()) {
            org.robolectric.Robolectric.buildActivity(com.bailongma.android.pages.PageHostActivity.class).setup();
        }
    }

    @Test
    public void fetchAnswersWithProgressOrNullWhileInstallsAreQueued() throws Exception {
        write(new File(served, "ajx_bundle_driver/driver_0003"), "js");
        List<ResponseResult> results = new ArrayList<>();

        // fetchUpdate answers once with code 1 and a bundle count of 1 for driver_0003. The
        // download itself completes afterwards, hence the second await.
        manager.fetchUpdate(results::add);
        await(() -> results.size() == 1);
        assertEquals(1, results.get(0).code);
        assertEquals(1, results.get(0).bundleCount);
        await(() -> inBundleDir("ajx_bundle_driver", "driver_0003").isFile());

        // A bundle for a name the server does not serve, built from JSON with name, patchName and
        // url.
        AjxBundle queued = new AjxBundle(app, "{\"name\":\"q\",\"patchName\":\"q1\",\"url\":\"http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "/files/q/q1\"}", false);
        // Waiting for installs to drain leaves the added ready bundle as the only pending work.
        await(() -> manager.bundleLoader.installingBundles.isEmpty());
        manager.bundleLoader.readyBundles.add(queued);
        manager.fetchUpdate(results::add);
        // With a bundle queued, fetchUpdate answers null at once. The test then waits for the
        // queue to empty.
        assertNull(results.get(1));
        await(() -> manager.bundleLoader.readyBundles.isEmpty());
    }

    @Test
    public void storedQueueResumesAndFailedInstallIsRetried() throws Exception {
        write(new File(served, "ajx_bundle_driver/driver_0004"), "js");
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "/files/";
        // A single group holding driver_0004 is stored in the cache format, a JSON array of quoted
        // group strings, for restoreFromCache to read.
        BundleGroup group = new BundleGroup();
        group.addBundle(new AjxBundle(app, "{\"name\":\"ajx_bundle_driver\",\"patchName\":\"driver_0004\",\"url\":\""
                + url + "ajx_bundle_driver/driver_0004\"}", false));
        CacheStore.writeGroups(app, "[" + JSONObject.quote(group.toString()) + "]");

        HotUpdateManager loader = manager.bundleLoader;
        assertTrue(loader.restoreFromCache());
        await(() -> inBundleDir("ajx_bundle_driver", "driver_0004").isFile());

        // No file exists under gone/g1, so this install fails.
        AjxBundle missing = new AjxBundle(app, "{\"name\":\"gone\",\"patchName\":\"g1\",\"url\":\"" + url + "gone/g1\"}", false);
        loader.readyBundles.add(missing);
        loader.dispatchInstall();
        await(() -> loader.readyBundles.contains(missing)); // back at the front, to be installed next
        // The failed bundle is marked FAILED and kept queued rather than dropped.
        assertEquals(AjxBundle.FAILED, missing.state);
    }
}
