package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

public class MemoryUtils {

    /** The memory this process uses, or null when it can't be read. */
    public static MemoryInfo getMemoryInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        Debug.MemoryInfo[] infos = manager.getProcessMemoryInfo(new int[]{Process.myPid()});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return null;
        }
        MemoryInfo info = new MemoryInfo();
        info.memory = infos[0].getTotalPss();
        return info;
    }

    public static class MemoryInfo {
        /** Total PSS in KB. */
        public int memory;
    }
}
