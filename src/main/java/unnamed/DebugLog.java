package unnamed;

import android.util.Log;

public class DebugLog {

    /** Whether the AJX update flow's debug log is on ("setprop log.tag.AjxBundle DEBUG"). */
    public static boolean isEnabled() {
        return Log.isLoggable("AjxBundle", Log.DEBUG);
    }
}
