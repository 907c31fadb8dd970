/*
 * Looks up the theme's colours in resources through the global application, so callers need no
 * context of their own.
 */
package unnamed;

import com.autonavi.minimap.common.R;
import com.bailongma.global.AMapAppGlobal;

/**
 * The app theme's colours.
 */
public class ThemeUtil {

    public static int getThemeColor() {
        return AMapAppGlobal.getApplication().getColor(R.color.theme_color);
    }

    public static int getButtonTextColor() {
        return AMapAppGlobal.getApplication().getColor(R.color.button_text_color);
    }
}
