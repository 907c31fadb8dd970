package unnamed;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;

public class DeviceStatsUtil {

    /** The share of wall time this process has spent on the CPU since it started, in percent. */
    public static int getCpuRate() {
        long alive = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return alive <= 0 ? 0 : (int) (100 * Process.getElapsedCpuTime() / alive);
    }

    /** The battery charge in percent. */
    public static int getQeValue(Context context) {
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return battery == null ? 0 : battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
