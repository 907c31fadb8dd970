/*
 * Turns an event name and an optional Bundle into the JSON text {"event": ..., "data": {...}} and
 * posts it through Ajx to the module named by the tag. registerServices makes this class the
 * BundleEventService in ServiceRegistry.
 */
package unnamed;

import android.os.Bundle;

import com.autonavi.minimap.ajx3.Ajx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers the bundle events to the AJX side, as a message to the module named by the tag.
 */
public class AjxBundleEventService implements BundleEventService {

    public static void registerServices() {
        ServiceRegistry.register(BundleEventService.class, "AjxBundleEventService", AjxBundleEventService.class, 2500, true);
    }

    @Override
    public void sendEvent(String tag, String event, Bundle data) {
        JSONObject message = new JSONObject();
        try {
            message.put("event", event);
            if (data != null) {
                JSONObject values = new JSONObject();
                for (String key : data.keySet()) {
                    // Each value is put as the Object the Bundle holds, under the same key.
                    values.put(key, data.get(key));
                }
                message.put("data", values);
            }
        } catch (JSONException e) {
            // After a JSON error the message is still posted, with whatever keys were added before
            // it.
            ErrorLogger.logError(e);
        }
        Ajx.getInstance().postModuleMessageToAjx(tag, message.toString());
    }
}
