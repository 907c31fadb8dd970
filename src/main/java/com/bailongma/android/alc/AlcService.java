/*
 * Both kinds of entry go to the app's log under the tag ALC: the type or group/type comes first,
 * then the details.
 */
package com.bailongma.android.alc;

import com.bailongma.android.alc.api.IAlcService;

import java.util.Map;

import unnamed.Logger;
import unnamed.ServiceRegistry;

/**
 * Collects the app's logs and performance notes into the app's log.
 */
public class AlcService implements IAlcService {

    private static final String TAG = "ALC";

    /**
     * Must run before anyone looks the service up; MapApplication calls it during start.
     */
    public static void registerServices() {
        ServiceRegistry.register(IAlcService.class, "AlcService", AlcService.class, 2500, true);
    }

    @Override
    public void addALCLog(String type, Map<String, String> details) {
        Logger.log(TAG, type + " " + details);
    }

    @Override
    public void addALCPerformance(String group, String type, String msg) {
        Logger.log(TAG, group + "/" + type + " " + msg);
    }
}
