/*
 * Checks what AjxPerformanceTracker sends to the trace and log collection, read back from
 * Robolectric's captured log under the APM and ALC tags. One test waits for the engine init
 * record, then opens a script page and expects its first-show time reported once. The other writes
 * variants of the native cloud setting and counts the bury-point logs each produces.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.autonavi.minimap.ajx3.context.IAjxContext;
import com.bailongma.ajx3.Ajx3Page;
import com.bailongma.android.pages.PageHostActivity;
import com.bailongma.android.pages.api.IPagesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AjxPerformanceTrackerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A page context whose script path names the OrderHome page, from which the reported page id
     * is taken.
     */
    private final IAjxContext page = new IAjxContext() {
        @Override
        public String getJsPath() {
            return "path://ajx_bundle_driver/pages/OrderHome.page.js";
        }

        @Override
        public Context getNativeContext() {
            return app;
        }
    };

    static List<String> logs(String tag, String containing) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg)
                .filter(m -> m.contains(containing)).collect(Collectors.toList());
    }

    /**
     * Stores config as the native cloud setting when given, then returns how many bury-point logs
     * one report adds.
     */
    private int buryPointsWith(String config) {
        if (config != null) {
            app.getSharedPreferences("cloud_config", Context.MODE_PRIVATE).edit()
                    .putString("ajx_cloud_nativeCloud", config).commit();
        }
        int before = logs("ALC", "buryingPoint").size();
        AjxPerformanceTracker.getInstance().reportPageBury(page);
        return logs("ALC", "buryingPoint").size() - before;
    }

    @Test
    public void engineInitAndFirstPageReachTheTraceService() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the base load of the app start ends
        long deadline = System.currentTimeMillis() + 5000;
        // The init record arrives asynchronously, so the test polls for it for up to five seconds
        // before taking the first one.
        while (logs("APM", "engineInitState=0").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        String init = logs("APM", "engineInitState=0").get(0);
        assertTrue(init.contains("appStartTime") && init.contains("ajxEngineInitStartTime"));

        // Clearing the reported flag and closing pages other tests left open makes this test's
        // page the first one shown.
        AjxPerformanceTracker.getInstance().firstRunReported = false;
        PageStack.setHost(null); // pages other tests left open
        while (PageStack.top() != null) {
            PageStack.finish(PageStack.top());
        }
        ServiceLocator.getService(IPagesService.class).startPage(Ajx3Page.class,
                java.util.Map.of(Ajx3Page.URL, "path://ajx_bundle_driver/pages/OrderHome.page.js"));
        // Pausing and resuming the host shows the page again, which must not add a second
        // first-show record.
        Robolectric.buildActivity(PageHostActivity.class).setup().pause().resume(); // shown again: no report
        assertEquals(1, logs("APM", "firstAjxShowTime").size());
    }

    @Test
    public void buryPointOnlyWhenBasicCollectIsOne() {
        // Only a BURYPOINT object with openBasicCollect 1 enables the report; missing, unparsable,
        // unrelated or zero settings give none.
        assertEquals(0, buryPointsWith(null)); // the shipped default
        assertEquals(0, buryPointsWith("{not json"));
        assertEquals(0, buryPointsWith("{\"OTHER\":{}}"));
        assertEquals(0, buryPointsWith("{\"BURYPOINT\":{\"openBasicCollect\":0}}"));
        assertEquals(1, buryPointsWith("{\"BURYPOINT\":{\"openBasicCollect\":1}}"));
        assertTrue(logs("ALC", "buryingPoint").get(0).contains("\"pId\":\"OrderHome\""));
    }
}
