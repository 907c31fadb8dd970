/*
 * Keeps the speech module's string settings in one private preferences file, reached through a
 * shared instance; each read and write looks the file up again through the app context holder.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the speech module, in the "pref_store2" preferences.
 */
public class SpeechStore {

    private static final SpeechStore INSTANCE = new SpeechStore();

    public static SpeechStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppContextHolder.getInstance().getContext().getSharedPreferences("pref_store2", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
