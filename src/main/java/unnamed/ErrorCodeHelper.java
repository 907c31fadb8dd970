package unnamed;

import android.content.Context;

/**
 * Handles the face verification error Z1040 before it is reported.
 */
public class ErrorCodeHelper {

    public static void handle(Context context) {
        Logger.log("FaceVerify", "Z1040 in " + (context == null ? "no context" : context.getPackageName()));
    }
}
