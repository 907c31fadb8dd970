package unnamed;

import com.bailongma.android.alc.api.IAlcService;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app's events to the log collection.
 */
public class EventReporter {

    public static void report(String source, String event, String data) {
        reportEvent(source, event, event, data);
    }

    public static void reportEvent(String source, String module, String event, String data) {
        Map<String, String> details = new HashMap<>();
        details.put("source", source);
        details.put("module", module);
        details.put("event", event);
        details.put("data", data);
        ServiceLocator.getService(IAlcService.class).addALCLog("event", details);
    }
}
