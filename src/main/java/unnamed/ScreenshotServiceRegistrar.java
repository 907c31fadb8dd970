/*
 * Registers ScreenshotComponent twice, under IAppComponent and IScreenshotService, using the same
 * name and the same remaining arguments.
 */
package unnamed;

import com.bailongma.android.screenshot.api.IScreenshotService;

public class ScreenshotServiceRegistrar {

    public static void registerServices() {
        ServiceRegistry.register(IAppComponent.class, "ScreenshotComponent", ScreenshotComponent.class, 3750, true);
        ServiceRegistry.register(IScreenshotService.class, "ScreenshotComponent", ScreenshotComponent.class, 3750, true);
    }
}
