package unnamed;

import android.content.Context;

/**
 * The guard tokens stored per certify id, in the "guard_token" preferences.
 */
public class GuardTokenStore {

    public static String getToken(String certifyId) {
        if (certifyId == null) {
            return null;
        }
        return AppContextHolder.getInstance().getContext()
                .getSharedPreferences("guard_token", Context.MODE_PRIVATE).getString(certifyId, null);
    }
}
