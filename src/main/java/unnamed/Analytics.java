/*
 * Static helpers that pass the hot update's reports to IAlcService, which they look up through
 * ServiceLocator on each call. report flattens its arguments into a map of strings logged under
 * "ajx_update". reportError is report without data, and track passes straight to logEvent.
 */
package unnamed;

import com.bailongma.android.alc.api.IAlcService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The hot update's traces and reports, to the log collection.
 */
public class Analytics {

    public static String generateTraceId() {
        // A random UUID string, new on each call.
        return UUID.randomUUID().toString();
    }

    public static void reportError(int code, int sub, String msg, boolean flag, String traceId) {
        report(code, sub, msg, flag, traceId, null);
    }

    /** The report data of an update answer: its publish order id and its size. */
    public static JSONObject buildReportObject(String data, boolean diff, boolean full) {
        JSONObject report = new JSONObject();
        try {
            report.put("diff", diff);
            report.put("full", full);
            // length counts the characters of the answer text, 0 when it is null.
            report.put("length", data == null ? 0 : data.length());
            // For null or non-object text this throws, so publishOrderId is left out while diff,
            // full and length are already set.
            report.put("publishOrderId", new JSONObject(data).optString("publishOrderId"));
        } catch (JSONException | NullPointerException e) {
            ErrorLogger.logError(e);
        }
        return report;
    }

    public static void report(int code, int sub, String msg, boolean flag, String traceId, JSONObject data) {
        Map<String, String> details = new HashMap<>();
        // Example: code 3 and sub 12 give "3.12".
        details.put("code", code + "." + sub);
        details.put("msg", msg);
        details.put("flag", String.valueOf(flag));
        details.put("traceId", traceId);
        // A null data object is logged as the text "null".
        details.put("data", String.valueOf(data));
        ServiceLocator.getService(IAlcService.class).addALCLog("ajx_update", details);
    }

    public static void logEvent(String category, String event, JSONObject data) {
        ServiceLocator.getService(IAlcService.class).addALCPerformance(category, event, String.valueOf(data));
    }

    public static void track(String category, String event, JSONObject data) {
        logEvent(category, event, data);
    }
}
