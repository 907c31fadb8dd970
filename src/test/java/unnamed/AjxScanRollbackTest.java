/*
 * Checks two paths of AjxBundleManager: scanning a local archive into the driver bundle folder,
 * and rolling a bundle back when an update check or rollback list asks for it. Each test starts
 * after the base load and with no rollback callback set. INFO lists one real patch and one entry
 * whose file name leads out of the folder, which the scan must skip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AjxBaseLoadTest.idle;
import static unnamed.AjxBaseLoadTest.write;
import static unnamed.AjxUpdateTest.await;

import android.content.Context;

import com.bailongma.android.multicloud.MultiCloudService;

import cloudserver.CloudServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AjxScanRollbackTest {

    /**
     * The second entry's file name climbs two folders up, so a scan must not copy it anywhere.
     */
    private static final String INFO = "{\"bundles\":[{\"name\":\"ajx_bundle_driver\",\"fileName\":\"driver_0009\"},"
            + "{\"name\":\"ajx_bundle_driver\",\"fileName\":\"../../escape\"}]}";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AjxBundleManager manager = AjxBundleManager.getInstance();
    private final List<String> rollbacks = new ArrayList<>();

    @Before
    public void baseLoaded() {
        idle();
        manager.setRollBackCallback(null);
    }

    private File scanned(String name) {
        return new File(manager.getBundleDirPath() + "/ajx_bundle_driver", name);
    }

    @Test
    public void zipArchiveIsCopiedInAndEscapingEntrySkipped() throws Exception {
        File zip = new File(app.getCacheDir(), "scan.zip");
        write(new File(app.getCacheDir(), "escape"), "outside");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("bundle_info.json"));
            out.write(INFO.getBytes(StandardCharsets.UTF_8));
            // The patch sits in a subfolder of the zip, yet ends up directly in the bundle folder
            // under its own name.
            out.putNextEntry(new ZipEntry("res/driver_0009"));
            out.write("scanned js".getBytes(StandardCharsets.UTF_8));
        }

        // The scan returns the patch names it copied, deletes the archive afterwards, and stores
        // the bundle list text in the preferences.
        assertEquals(List.of("driver_0009"), manager.scanAjxBundles(zip.getPath()));
        assertTrue(scanned("driver_0009").isFile());
        assertFalse(new File(manager.getBundleDirPath(), "escape").exists());
        assertFalse(zip.exists());
        assertTrue(PrefStore.getBundleInfo(app).contains("driver_0009"));
    }

    @Test
    public void tarGzArchiveIsCopiedIn() throws Exception {
        File dir = new File(app.getCacheDir(), "tar");
        dir.mkdirs();
        File tgz = new File(dir, "scan.tar.gz");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(new FileOutputStream(tgz)))) {
            for (String[] file : new String[][]{{"bundle_info.json", INFO}, {"driver_0009", "tar js"}}) {
                byte[] bytes = file[1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(file[0]);
                // A tar entry needs its size set before its bytes are written, since the stream
                // checks the bytes written against it.
                entry.setSize(bytes.length);
                out.putArchiveEntry(entry);
                out.write(bytes);
                out.closeArchiveEntry();
            }
        }

        assertEquals(List.of("driver_0009"), manager.scanAjxBundles(tgz.getPath()));
        assertTrue(scanned("driver_0009").isFile());
        assertFalse(tgz.exists());
    }

    @Test
    public void updateAnswerWithRollbackResetsTheBundleAndNotifiesLateCallbackOnce() throws Exception {
        // A local cloud server serves the driver base from this folder, and the multi-cloud domain
        // setting points update checks at it on the loopback address.
        File served = new File(app.getCacheDir(), "served");
        write(new File(served, "ajx_bundle_driver/driver_0001"), "base");
        CloudServer server = new CloudServer(0, served).start();
        try {
            app.getSharedPreferences(MultiCloudService.SETTINGS, Context.MODE_PRIVATE).edit()
                    .putString(MultiCloudService.DOMAIN, "http://"
                            + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort()).commit();
            // Installs and saves patch driver_0002 on top of the base before the update check
            // runs.
            write(scanned("driver_0002"), "withdrawn");
            manager.bundleInfoMap.get("ajx_bundle_driver").addPatch("driver_0002", scanned("driver_0002").getPath());
            manager.saveBundleToSp();

            manager.checkBundleUpdate("1");
            // The check runs off the test thread; await polls until a rollback is pending, after
            // which the bundle is back at driver_0001.
            await(() -> manager.rollBackPending.get());
            assertEquals("driver_0001", manager.bundleInfoMap.get("ajx_bundle_driver").getCurrentVersion()); // its base

            // A callback set after the rollback gets the pending notice at once; setting one a
            // second time delivers nothing more.
            manager.setRollBackCallback(rollbacks::add);
            manager.setRollBackCallback(rollbacks::add);
            assertEquals(1, rollbacks.size());
            assertTrue(rollbacks.get(0).contains("driver_0001"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void rollbackIsAllOrNothing() throws Exception {
        manager.setRollBackCallback(rollbacks::add);
        BundleInfo info = manager.bundleInfoMap.get("ajx_bundle_driver");
        // The empty patch path is enough here, since only the current version driver_0002 matters.
        info.addPatch("driver_0002", "");
        String known = "{\"name\":\"ajx_bundle_driver\",\"patchName\":\"driver_0001\",\"url\":\"http://localhost/x\"}";
        String unknown = "{\"name\":\"not_loaded\",\"patchName\":\"n1\",\"url\":\"http://localhost/y\"}";

        // A list that also names a bundle not loaded rolls back nothing, not even the known
        // bundle.
        manager.handleRollbackInfo("{\"bundles\":[" + known + "," + unknown + "]}", null);
        // a newer patch that is not forced stops the rollback too
        manager.handleRollbackInfo("{\"bundles\":[" + known + "]}",
                "[{\"bundles\":[{\"name\":\"ajx_bundle_driver\",\"patchName\":\"driver_0003\",\"url\":\"http://localhost/z\"}]}]");

        // Neither call changed the current version or reached the callback.
        assertEquals("driver_0002", info.getCurrentVersion());
        assertTrue(rollbacks.isEmpty());
    }
}
