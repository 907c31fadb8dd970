package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the speech module, in the "pref_store2" preferences.
 */
public class PrefStore2 {

    private static final PrefStore2 INSTANCE = new PrefStore2();

    public static PrefStore2 getInstance() {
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
