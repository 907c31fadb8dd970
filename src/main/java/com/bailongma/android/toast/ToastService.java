/*
 * Shows messages as short Toasts on the application context, so no activity is needed.
 */
package com.bailongma.android.toast;

import android.widget.Toast;

import com.bailongma.android.toast.api.IToastService;
import com.bailongma.global.AMapAppGlobal;

import unnamed.ServiceRegistry;

/**
 * Shows the app's short messages as Toasts.
 */
public class ToastService implements IToastService {

    public static void registerServices() {
        ServiceRegistry.register(IToastService.class, "ToastService", ToastService.class, 2500, true);
    }

    @Override
    public void showToast(String message) {
        // Toast.show needs a thread with a Looper, normally the main thread.
        Toast.makeText(AMapAppGlobal.getApplication(), message, Toast.LENGTH_SHORT).show();
    }
}
