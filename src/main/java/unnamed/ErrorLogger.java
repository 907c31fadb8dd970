package unnamed;

import android.util.Log;

/**
 * Logs the errors the app catches and goes on from.
 */
public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public static void logError(Throwable e) {
        Log.e(TAG, "caught", e);
    }

    public static void logError(String tag, String method, Throwable e) {
        Log.e(tag, method, e);
    }

    public static void logException(Throwable e) {
        logError(e);
    }
}
