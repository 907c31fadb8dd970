/*
 * Keeps one process-wide Context, which stays null until setContext is called.
 */
package unnamed;

import android.content.Context;

/**
 * The fallback application context, set at the app start.
 */
public class AppContextHolder {

    private static final AppContextHolder INSTANCE = new AppContextHolder();

    private Context context;

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so no Activity is held by the singleton.
        this.context = context.getApplicationContext();
    }
}
