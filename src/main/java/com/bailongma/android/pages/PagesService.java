/*
 * Opens a page by building a page entry for the class and its params and loading it through the
 * shared PageLoader. The entry is then pushed on the page stack. A new PageHostActivity is started
 * only when no host was present before the push.
 */
package com.bailongma.android.pages;

import android.content.Intent;

import com.bailongma.android.pages.api.IPagesService;
import com.bailongma.global.AMapAppGlobal;

import java.util.Map;

import unnamed.IPage;
import unnamed.PageConfig;
import unnamed.PageEntry;
import unnamed.PageLoader;
import unnamed.PageStack;
import unnamed.ServiceRegistry;

/**
 * Opens pages: each goes on the page stack and the page host shows it, started when it is not
 * running.
 */
public class PagesService implements IPagesService {

    private final PageLoader loader = new PageLoader();

    public static void registerServices() {
        ServiceRegistry.register(IPagesService.class, "PagesService", PagesService.class, 2500, true);
    }

    @Override
    public void startPage(Class<?> page, Map<String, Object> params) {
        // asSubclass throws ClassCastException when the class is not an IPage.
        PageEntry entry = new PageEntry(loader, page.asSubclass(IPage.class), 0,
                new PageConfig(page, params), null, null);
        loader.load(entry);
        // Read before the push, so an existing host is reused and only a missing one causes a new
        // activity.
        boolean hostRunning = PageStack.hasHost();
        PageStack.push(entry);
        if (!hostRunning) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            AMapAppGlobal.getApplication().startActivity(new Intent(AMapAppGlobal.getApplication(), PageHostActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
