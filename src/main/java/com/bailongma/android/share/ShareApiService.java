/*
 * Registers the share module and gives each DingTalk callback screen the same DDShareService
 * instance.
 */
package com.bailongma.android.share;

import android.app.Activity;

import com.bailongma.android.share.api.IDDShareService;
import com.bailongma.android.share.api.IShareApiService;

import unnamed.ServiceRegistry;

/**
 * The share module: gives the DingTalk callback screen its share service.
 */
public class ShareApiService implements IShareApiService {

    public static void registerServices() {
        ServiceRegistry.register(IShareApiService.class, "ShareApiService", ShareApiService.class, 2500, true);
    }

    /**
     * One instance is shared by all callers; each getDDShareService call points it at the given
     * activity, replacing the previous one.
     */
    private final DDShareService ddShareService = new DDShareService();

    @Override
    public IDDShareService getDDShareService(Activity activity) {
        ddShareService.activity = activity;
        return ddShareService;
    }
}
