/*
 * Stand-in for the ad service (ads are not rebuilt here): it keeps the app ids it was asked to
 * refresh the ads for.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    public static final AdManager INSTANCE = new AdManager();

    public final List<String> updates = new ArrayList<>();

    public synchronized void updateAd(String appId, String appId2) {
        updates.add(appId);
    }
}
