/*
 * Collects startup timestamps for the app, the ajx engine and the first ajx file and page, and
 * sends them as lifecycle trace records through ITraceService. When a cloud flag allows it, it
 * also reports a per-page JSON record of device stats. Callers mark times in order: app start,
 * engine init start, then engine init end, which schedules the engine report one second later.
 * After that come first file run and page show; page show reports the first-run pair once. The
 * mark methods only store into fields, so a time not marked before its report is sent as 0.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.autonavi.minimap.ajx3.context.IAjxContext;
import com.bailongma.android.apm.api.ITraceService;
import com.bailongma.android.apm.api.trace.bean.TraceLifecycleData;
import com.bailongma.android.cloud.api.ICloudConfigService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AjxPerformanceTracker {
    /**
     * Set after the first report, so later markPageShow calls send nothing more.
     */
    public boolean firstRunReported;

    public AjxPerformanceTracker() {
    }

    public void markAppStart() {
        this.appStartTime = System.currentTimeMillis();
    }

    public void markEngineInitStart() {
        this.engineInitStartTime = System.currentTimeMillis();
    }

    public void markEngineInitEnd(final int ajxEngineInitCode) {
        this.engineInitEndTime = System.currentTimeMillis();
        // The delayed report reads appStartTime and engineInitStartTime when it runs, not now, so
        // they must be marked before then.
        ExecutorFactory.getInstance().schedule(new Runnable() {
            @Override
            public final void run() {
                reportEngineInit(ajxEngineInitCode);
            }
        }, 1L, TimeUnit.SECONDS);
    }

    public void markFileRunStart() {
        this.firstFileRunTime = System.currentTimeMillis();
    }

    public void markPageShow() {
        this.firstPageShowTime = System.currentTimeMillis();
        this.reportFirstPageRun();
    }

    public final void reportEngineInit(int engineInitState) {
        TraceLifecycleData data = new TraceLifecycleData();
        data.addEvs(buildLifecycleEvent("appStartTime", appStartTime));
        data.addEvs(buildLifecycleEvent("ajxEngineInitStartTime", engineInitStartTime));
        Map<String, Object> evsData = buildLifecycleEvent("ajxEngineInitEndTime", engineInitEndTime);
        evsData.put("engineInitState", engineInitState);
        data.addEvs(evsData);
        ServiceLocator.getService(ITraceService.class).recordLifecycleData(data);
    }

    public final void reportFirstPageRun() {
        if (this.firstRunReported) return;
        TraceLifecycleData data = new TraceLifecycleData();
        data.addEvs(buildLifecycleEvent("firstAjxFileRunTime", firstFileRunTime));
        data.addEvs(buildLifecycleEvent("firstAjxShowTime", firstPageShowTime));
        ServiceLocator.getService(ITraceService.class).recordLifecycleData(data);
        // Set only after recordLifecycleData returns, so if that throws, the next call tries
        // again.
        this.firstRunReported = true;
    }

    /**
     * Returns the part of the last path segment before its last ".page". For example,
     * "a/b/home.page.js" gives slash index 3, filename "home.page.js", a match at 4 and the result
     * "home". A path with no slash, no ".page" or a trailing slash gives "".
     */
    public static String extractPageId(String path) {
        if (TextUtils.isEmpty(path)) return "";
        int lastSlash = path.lastIndexOf("/");
        if (lastSlash != -1) {
            if (lastSlash == path.length()) return "";
            String filename = path.substring(lastSlash + 1);
            if (TextUtils.isEmpty(filename)) return "";
            int pageIndex = filename.lastIndexOf(".page");
            if (pageIndex != -1) {
                return filename.substring(0, pageIndex);
            }
        }
        return "";
    }

    /**
     * Parses the cloud string config as JSON; any lookup or parse failure is logged and leaves
     * basicCollect at 0.
     */
    public static TrackerConfig loadConfig() {
        TrackerConfig config = new TrackerConfig();
        try {
            ICloudConfigService cloudService = ServiceLocator.getService(ICloudConfigService.class);
            String jsonString = cloudService.getStrConfig("ajx_cloud_nativeCloud", "");
            if (TextUtils.isEmpty(jsonString)) return config;
            JSONObject json = new JSONObject(jsonString);
            JSONObject burypoint = json.optJSONObject("BURYPOINT");
            if (burypoint != null) {
                config.basicCollect = burypoint.optInt("openBasicCollect", 0);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return config;
    }

    public boolean isBasicCollectEnabled() {
        // Reloads and reparses the cloud config on every call; only the exact value 1 turns
        // collection on.
        return loadConfig().basicCollect == 1;
    }

    public final Map<String, Object> buildLifecycleEvent(String eventType, long ts) {
        // Capacity 3 matches the three keys; reportEngineInit adds a fourth key to the end event.
        Map<String, Object> evsData = new HashMap<>(3);
        evsData.put("lifecycleType", "appLifecycle");
        evsData.put("eventType", eventType);
        evsData.put("ts", ts);
        return evsData;
    }

    public void reportPageBury(IAjxContext context) {
        if (!isBasicCollectEnabled()) {
            return;
        }

        String jsPath = context.getJsPath();
        JSONObject bury = new JSONObject();
        try {
            bury.put("type", "page");
            bury.put("pId",extractPageId(jsPath));
            bury.put("mm", getMemoryInfo(context.getNativeContext()));
            bury.put("cpu_r",DeviceStatsUtil.getCpuRate());
            // Frame rate is always sent as 0.
            bury.put("fps",0);
            bury.put("qe",DeviceStatsUtil.getQeValue(context.getNativeContext()));
            bury.put("os_v", Build.VERSION.RELEASE);
            bury.put("model",Build.MODEL);
            
        } catch (Throwable t) {
            ErrorLogger.logError(t);
        }
        EventReporter.report("native","buryingPoint",bury.toString());
    }

    public final String getMemoryInfo(Context context) {
        MemoryUtils.MemoryInfo memoryInfo = MemoryUtils.getMemoryInfo(context);
        String memoryStr = "";
        // Empty string when MemoryUtils returns null; otherwise the memory field as text.
        if (memoryInfo != null) {
            memoryStr = memoryStr + memoryInfo.memory;
        }
        return memoryStr;
    }

    /**
     * Epoch milliseconds from System.currentTimeMillis, 0 until the matching mark method runs.
     */
    public long appStartTime;
    public long engineInitStartTime;
    public long engineInitEndTime;
    public long firstFileRunTime;
    public long firstPageShowTime;

    public static AjxPerformanceTracker getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Holder class: the instance is created when this class is first initialized, on the first
     * getInstance call.
     */
    public static final class InstanceHolder {
        public static final AjxPerformanceTracker instance = new AjxPerformanceTracker();

        public static AjxPerformanceTracker get() {
            return instance;
        }
    }

    public static class TrackerConfig {
        public int basicCollect = 0;
    }
}
