package unnamed;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

public class DisplayUtil {

    /** CUTOUT when the default display reports a cutout. */
    public static CutoutMode getCutoutMode(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return CutoutMode.NONE;
        }
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = manager.getDisplay(Display.DEFAULT_DISPLAY);
        return display != null && display.getCutout() != null ? CutoutMode.CUTOUT : CutoutMode.NONE;
    }
}
