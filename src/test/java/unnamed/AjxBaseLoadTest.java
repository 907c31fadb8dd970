/*
 * Checks how AjxBundleManager loads bundles in both build modes. Classic mode relies on the base
 * load that the app start queues on the main looper, which idle() runs. One-app mode reads what an
 * engine folder holds and accepts it only when product id is present and the tenant eid matches.
 * setOneApp switches the shared AppConfig settings between modes. The After step switches back,
 * since manager and config are singletons shared by every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.autonavi.jni.ajx3.platform.ackor.AjxFileInfo;
import com.autonavi.minimap.ajx3.Ajx;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AjxBaseLoadTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AjxBundleManager manager = AjxBundleManager.getInstance();
    private final List<String> loads = new ArrayList<>();
    /**
     * Records each load outcome in order, so tests can assert both how many outcomes arrived and
     * their sequence.
     */
    private final AjxBundleManager.LoadStateCallback callback = new AjxBundleManager.LoadStateCallback() {
        @Override
        public void onCancel() {
            loads.add("cancel");
        }

        @Override
        public void onDone() {
            loads.add("done");
        }
    };

    /** A one-app build's settings (its engine folder holds the bundles), or the shipped ones. */
    static void setOneApp(boolean oneApp) throws Exception {
        // The shipped diff-mode flag is read back from the asset, so switching to classic mode
        // restores it as shipped instead of forcing it on.
        boolean shipped = new JSONObject(new String(AjxBundleManager.readAssetBytes(
                RuntimeEnvironment.getApplication(), AppConfig.ASSET))).getBoolean("ajxDiffMode");
        // A one-app build always runs with diff mode off; isOneApp is stored as text, "true" or
        // "false".
        AppConfig.INSTANCE.settings().put("ajxDiffMode", !oneApp && shipped)
                .getJSONObject("config").put("isOneApp", String.valueOf(oneApp));
        AjxBundleManager.getInstance().getBundleRootPath();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        // Runs every task queued on the main looper, where bundle loads and their callbacks are
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An engine folder as the one-app update leaves it, whose const_app.json has the eid. */
    static File engineWith(String eid) throws Exception {
        File engine = new File(AjxBundleManager.getInstance().getEngineDirPath());
        // Writes a bundle list naming one resource bundle in res_0002, then its const_app.json
        // with product id p1, the given eid and scheme drv.
        write(new File(engine, "bundle_info.json"), "{\"engineVersion\":\"v0012\",\"bundles\":["
                + "{\"name\":\"ajx_bundle_driver_resource\",\"fileName\":\"res_0002\"}]}");
        write(new File(engine, "res_0002/saas/const/const_app.json"),
                "{\"productId\":\"p1\",\"eid\":\"" + eid + "\",\"schemeProtocol\":\"drv\"}");
        return engine;
    }

    @After
    public void classicAgain() throws Exception {
        setOneApp(false);
    }

    @Test
    public void classicBaseLoadFromTheAppStart() throws Exception {
        idle();
        // The classic base load stores the bundle names joined by a semicolon and maps each known
        // bundle to its base folder; an unknown name maps to "".
        assertEquals("ajx_bundle_driver;ajx_bundle_driver_resource", PrefStore.getBundleNames(app));
        assertEquals("ajx_file_base/driver_0001", manager.getBundleDir("ajx_bundle_driver"));
        assertEquals("", manager.getBundleDir("unknown"));
        assertEquals("driver_0001", AjxFileInfo.getLoadedDiffAjxFileVersion("ajx_bundle_driver"));
        assertTrue(new String(AjxFileInfo.getFileDataByPath(
                "path://ajx_bundle_driver_resource/saas/const/const_app.json")).contains("\"eid\": \"driver\""));

        // a load asked for while loaded waits for setLoaded(false)
        manager.setLoaded(true);
        manager.initBundles(false, false, callback, true);
        idle();
        // Nothing is reported while the loaded flag is set; clearing it lets the waiting load run
        // and report done once.
        assertTrue(loads.isEmpty());
        manager.setLoaded(false);
        idle();
        assertEquals(List.of("done"), loads);
    }

    @Test
    public void oneAppLoadDoneOnlyWithProductIdAndTenantEid() throws Exception {
        setOneApp(true);
        engineWith("driver");
        // With eid driver the load is done, and product id and scheme are copied into the app
        // storage.
        manager.startInit(false, true, callback);
        idle();
        assertEquals(List.of("done"), loads);
        assertEquals("p1", AppConfig.INSTANCE.getStorage().getString("productId", ""));
        assertEquals("drv", AppConfig.INSTANCE.getStorage().getString("scheme", ""));
        assertEquals("ajx_bundle_driver_resource", CacheStore.getBundleNames(app));
        assertEquals(manager.getEngineDirPath() + "/res_0002", manager.getBundleDir("ajx_bundle_driver_resource"));

        // A different tenant eid cancels the load, and -1 is recorded under state_9 in the
        // ajx_cache preferences.
        engineWith("another-tenant");
        manager.startInit(false, true, callback);
        idle();
        assertEquals(List.of("done", "cancel"), loads);
        assertEquals(-1, app.getSharedPreferences("ajx_cache", 0).getInt("state_9", 0));

        // Rewriting const_app.json without productId cancels too, recorded under state_8; the list
        // keeps all three outcomes in order.
        write(new File(engineWith("driver"), "res_0002/saas/const/const_app.json"), "{\"eid\":\"driver\"}");
        manager.startInit(false, true, callback);
        idle();
        assertEquals(List.of("done", "cancel", "cancel"), loads);
        assertEquals(-1, app.getSharedPreferences("ajx_cache", 0).getInt("state_8", 0));
    }

    @Test
    public void failedAppendRevertsThatIndexAndStatesReachAjxLater() throws Exception {
        idle();
        File bundleDir = new File(manager.getBundleDirPath(), "ajx_bundle_driver");
        write(new File(bundleDir, "driver_0002"), "patch");
        manager.bundleInfoMap.get("ajx_bundle_driver").addPatch("driver_0002", new File(bundleDir, "driver_0002").getPath());
        AjxBundle kept = new AjxBundle(app, "{\"name\":\"ajx_bundle_driver\",\"patchName\":\"driver_0002\",\"patchPath\":\""
                + new File(bundleDir, "driver_0002").getPath() + "\"}", false);
        write(new File(bundleDir, "driver_0003"), "patch");
        manager.bundleInfoMap.get("ajx_bundle_driver").addPatch("driver_0003", new File(bundleDir, "driver_0003").getPath());
        AjxBundle reverted = new AjxBundle(app, "{\"name\":\"ajx_bundle_driver\",\"patchName\":\"driver_0003\",\"patchPath\":\""
                + new File(bundleDir, "driver_0003").getPath() + "\"}", false);
        // Queues two pending effects: one under the base bundle's name, one under a name the base
        // does not hold, each with its own patch file on disk.
        manager.pendingEffectNames.add("ajx_bundle_driver");
        manager.pendingEffectPatches.add(List.of(kept));
        manager.pendingEffectNames.add("not_in_the_base");
        manager.pendingEffectPatches.add(List.of(reverted));

        // Applying the queue keeps the first patch, reverts only the failed one by deleting its
        // file, and empties both pending lists.
        manager.applyPendingEffects();

        assertEquals("driver_0002", manager.bundleInfoMap.get("ajx_bundle_driver").getCurrentVersion());
        assertTrue(new File(bundleDir, "driver_0002").exists());
        assertFalse(new File(bundleDir, "driver_0003").exists());
        assertTrue(manager.pendingEffectNames.isEmpty() && manager.pendingEffectPatches.isEmpty());

        int before = Ajx.getInstance().posted.size();
        // The download state reaches the engine only after ten seconds: nothing is posted at 9999
        // ms, one message at 10000 ms.
        manager.postDownloadState("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(before, Ajx.getInstance().posted.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        String[] state = Ajx.getInstance().posted.get(before);
        assertEquals("download_patch_state", state[0]);
        assertTrue(state[1].contains("\"type\":\"1\""));
    }
}
