/*
 * Checks that the Robolectric application is a MapApplication, that starting it registers the app
 * with AMapAppGlobal and AppContextHolder, and that ServiceLocator serves the expected
 * implementations. The services include one instance shared across several interface keys, and
 * null for an interface nothing registers.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import com.bailongma.android.cro.api.ICroService;
import com.bailongma.android.screenshot.api.IScreenshotService;
import com.bailongma.app.MapApplication;
import com.bailongma.global.AMapAppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWiresTheAppAndItsServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MapApplication);
        assertSame(app, AMapAppGlobal.getApplication());
        assertSame(app, AppContextHolder.getInstance().getContext());

        // ICroService resolves to CroServiceImpl and IScreenshotService to ScreenshotComponent.
        assertTrue(ServiceLocator.getService(ICroService.class) instanceof CroServiceImpl);
        IScreenshotService screenshot = ServiceLocator.getService(IScreenshotService.class);
        assertTrue(screenshot instanceof ScreenshotComponent);
        // a singleton is one instance under every interface it is registered under
        assertSame(screenshot, ServiceLocator.getService(IScreenshotService.class));
        // the higher priority wins under the shared IAppComponent key
        assertSame(screenshot, ServiceLocator.getService(IAppComponent.class));
    }

    @Test
    public void unregisteredInterfaceGivesNull() {
        // Runnable stands for an interface that nothing registers.
        assertNull(ServiceLocator.getService(Runnable.class));
    }
}
