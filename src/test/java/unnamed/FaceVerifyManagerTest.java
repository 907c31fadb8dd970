/*
 * Checks FaceVerifyManager, a singleton session object, against a fixed protocol JSON. The tests
 * cover values derived from the protocol, caching until reset, error messages taken from extras
 * first, and delivery of result callbacks on the main thread. freshSession nulls the static
 * instance before each test, so getInstance builds a new one bound to the application context.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.dtf.face.config.Protocol;
import com.dtf.face.log.RecordService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyManagerTest {

    /**
     * The protocol holds two tokens, a sysTime of 1000000, a capture limit of 5, an NFC doc type,
     * an OCR action, and upload and simpleFlags switches. The assertions below read these back
     * through the manager.
     */
    private static final String PROTOCOL = "{\"protocolContent\":{"
            + "\"token\":\"content-token\","
            + "\"androidClientConfig\":{\"token\":\"client-token\",\"ui\":993,"
            + "  \"sceneEnv\":{\"sysTime\":\"1000000\"},"
            + "  \"sdkActionList\":[{\"actionName\":\"OCR\"}],"
            + "  \"algorithm\":{\"liveness_combination\":[\"NearFarLiveness\"]},"
            + "  \"coll\":{\"captureFrameLimit\":5},"
            + "  \"navi\":{},"
            + "  \"upload\":{\"encryptionDegrade\":true},"
            + "  \"simpleFlags\":{\"enable\":false}},"
            + "\"docConfig\":{\"coll\":{\"opType\":\"NFC\"}},"
            + "\"dtOSSConfig\":{\"BucketName\":\"bucket\"},"
            + "\"solutionConfig\":{\"navi\":{}}}}";

    private final Context app = RuntimeEnvironment.getApplication();
    private FaceVerifyManager manager;

    @Before
    public void freshSession() {
        FaceVerifyManager.instance = null;
        manager = FaceVerifyManager.getInstance().withAppContext(app);
    }

    @Test
    public void sessionAnswersFromItsProtocol() {
        Protocol protocol = JSON.parseObject(PROTOCOL, Protocol.class);
        // setProtocol also pushes values out to other holders: the client token lands in
        // FaceDataFrameInfo.info_cache and the simpleFlags switch in SgomInfoManager.
        manager.setProtocol(protocol);

        assertEquals("client-token", FaceDataFrameInfo.info_cache);
        assertFalse(SgomInfoManager.simpleFlagsDetect);
        // sysTime 1000000 gives 1900, and sysTime 5000000 gives 5900 after reset. (5000000 −
        // 1000000) / 1000 = 4000 = 5900 − 1900, so the value moves by 1 per 1000 of sysTime.
        assertEquals(1900, manager.getOssExpires());
        protocol.protocolContent.androidClientConfig.sceneEnv.sysTime = "5000000";
        assertEquals(1900, manager.getOssExpires()); // cached until the next protocol
        // The protocol asks for 5, but a floor of 10 is applied; with no protocol the limit is 30.
        assertEquals(10, manager.getCaptureFrameLimit()); // raised to the floor
        assertTrue(manager.isNearFarLiveness());
        assertTrue(manager.isNfcDoc());
        assertSame(protocol.protocolContent.solutionConfig.navi, manager.getNavigatePage());
        // suitableType reads "0" until it is set.
        assertEquals("0", manager.getSuitableType());
        manager.setSuitableType("2");
        assertEquals("2", manager.getSuitableType());
        assertTrue(manager.hasOcrAction());
        assertEquals("bucket", manager.resolveOssConfig().BucketName);
        assertEquals("bucket", manager.getBucketName());
        // encryptionDegrade true in the upload config turns encryption off.
        manager.applyUploadConfig();
        assertFalse(manager.getEncryptionEnabled());
        assertTrue(manager.isSpecialUi());
        assertEquals("Verification was interrupted（Z1040)", manager.getCustomErrorMessage(1, "Z1040"));

        // The guard token stored under certify id c1 is merged into the config JSON as guardToken.
        app.getSharedPreferences("guard_token", Context.MODE_PRIVATE).edit().putString("c1", "g1").commit();
        manager.setCertifyId("c1");
        manager.withConfigJson("{\"a\":1}");
        assertEquals("g1", JSON.parseObject(manager.getConfigJson()).getString("guardToken"));

        // Only the first call sets the start time; reset zeroes it.
        manager.setStartTimeOnce(5);
        manager.setStartTimeOnce(6);
        assertEquals(5, manager.getStartTime());
        manager.reset();
        assertEquals(0, manager.getStartTime());
        assertEquals(5900, manager.getOssExpires()); // recomputed after reset
        assertSame(protocol, manager.protocol); // the protocol outlives the session
        // Without a protocol the defaults return: a capture limit of 30 and simpleFlagsDetect
        // true.
        manager.setProtocol(null);
        assertEquals(30, manager.getCaptureFrameLimit());
        assertTrue(SgomInfoManager.simpleFlagsDetect);
    }

    @Test
    public void errorMessageComesFromExtrasThenTheCodeConfig() {
        // A code may carry a prefix before "|". An extra stored for the code wins over the
        // built-in text. An unknown code gives null and logs an event containing that code.
        assertEquals("Verification was interrupted（Z1040)", manager.resolveErrorMessage("Z1040"));
        assertEquals("Verification could not start（Z1045)", manager.resolveErrorMessage("VerifyError|Z1045"));
        manager.putExtra("Z1040", "mine");
        assertEquals("mine", manager.resolveErrorMessage("VerifyError|Z1040"));
        assertNull(manager.resolveErrorMessage("Z9999"));
        assertTrue(RecordService.getInstance().events.stream().anyMatch(e -> e.contains("Z9999")));
    }

    @Test
    public void errorCodeReachesCallbackOnTheMainThread() throws Exception {
        List<String> got = new ArrayList<>();
        manager.withResultCallback((code, msg) -> got.add(code + " " + msg + " "
                + (Looper.myLooper() == Looper.getMainLooper())));
        // An error sent from a worker thread is posted to the main looper, so nothing arrives
        // until idle. A call made on the main thread is delivered at once, and the two arrive in
        // order.
        Thread worker = new Thread(() -> manager.sendErrorCode("Z1001", "off"));
        worker.start();
        worker.join();
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        manager.sendErrorCode("Z1002", "on");
        assertEquals(List.of("Z1001 off true", "Z1002 on true"), got);
    }
}
