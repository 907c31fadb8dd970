/*
 * One class serving as both an app component and the screenshot service.
 */
package unnamed;

import com.bailongma.android.screenshot.api.IScreenshotService;

public class ScreenshotComponent implements IAppComponent, IScreenshotService {
}
