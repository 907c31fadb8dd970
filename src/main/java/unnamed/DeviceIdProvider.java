package unnamed;

import android.provider.Settings;

public class DeviceIdProvider {

    /** This device's Android id. */
    public static String getDeviceId() {
        return Settings.Secure.getString(AppContextHolder.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
