/*
 * Starts the app. It marks the start time, stores the application globally, and registers every
 * service before the AJX engine begins loading. The engine load runs last and reports to the
 * performance tracker whether it finished or was cancelled.
 */
package com.bailongma.app;

import android.app.Application;

import com.bailongma.android.alc.AlcService;
import com.bailongma.android.apm.TraceService;
import com.bailongma.android.cloud.CloudConfigService;
import com.bailongma.android.multicloud.MultiCloudService;
import com.bailongma.android.network.NetworkService;
import com.bailongma.android.pages.PagesService;
import com.bailongma.android.share.ShareApiService;
import com.bailongma.android.toast.ToastService;
import com.bailongma.global.AMapAppGlobal;

import unnamed.AjxBundleEventService;
import unnamed.AjxBundleManager;
import unnamed.AjxPerformanceTracker;
import unnamed.AppConfig;
import unnamed.AppContextHolder;
import unnamed.CroServiceRegistrar;
import unnamed.ScreenshotServiceRegistrar;

/**
 * The app's start: Android creates it first; it wires the program's parts together.
 */
public class MapApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Marked first, so the measured start covers all of the setup below.
        AjxPerformanceTracker.getInstance().markAppStart();
        // Set before the services are registered and used, because several of them read the
        // application from here when called.
        AMapAppGlobal.setApplication(this);
        AppContextHolder.getInstance().setContext(this);
        CroServiceRegistrar.registerServices();
        ScreenshotServiceRegistrar.registerServices();
        ShareApiService.registerServices();
        AlcService.registerServices();
        TraceService.registerServices();
        CloudConfigService.registerServices();
        NetworkService.registerServices();
        MultiCloudService.registerServices();
        ToastService.registerServices();
        PagesService.registerServices();
        AjxBundleEventService.registerServices();
        // Runs after every registration, so the engine finds all services registered.
        startAjx();
    }

    /**
     * The AJX base load through the stored bundle lists (with the patches downloaded earlier): from
     * the shipped assets, or from the engine folder in the one-app mode.
     */
    private void startAjx() {
        AjxBundleManager manager = AjxBundleManager.getInstance();
        // The manager is initialised with the application before the bundles load.
        manager.init(this);
        AjxPerformanceTracker tracker = AjxPerformanceTracker.getInstance();
        tracker.markEngineInitStart();
        // The tracker closes the engine-init span with 1 on cancel and 0 when done.
        manager.initBundles(false, AppConfig.INSTANCE.isOneApp(), new AjxBundleManager.LoadStateCallback() {
            @Override
            public void onCancel() {
                tracker.markEngineInitEnd(1);
            }

            @Override
            public void onDone() {
                tracker.markEngineInitEnd(0);
            }
        }, false);
    }
}
