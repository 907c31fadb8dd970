package com.bailongma.global;

import android.app.Application;

/**
 * Holds the running Application, set by MapApplication at the start.
 */
public class AMapAppGlobal {

    private static Application application;

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        application = app;
    }
}
