package unnamed;

import android.os.Bundle;

/**
 * Sends the AJX bundle manager's events to the app's parts.
 */
public interface BundleEventService {

    void sendEvent(String tag, String event, Bundle data);
}
