package unnamed;

import android.content.Context;

import com.autonavi.utils.io.FileUtil;

import java.io.File;

/**
 * The state of the one-app engine on disk.
 */
public class EngineState {

    /** Removes the one-app engine folder; the classic load does not use it. */
    public static void clearEngine(Context context) {
        FileUtil.deleteFolder(new File(AjxBundleManager.getInstance().getEngineDirPath()));
    }

    /** A diff download was left unfinished. */
    public static boolean isPending() {
        String[] partial = AjxBundleManager.getInstance().cpDiffTmpDir.list();
        return partial != null && partial.length > 0;
    }

    /** The engine folder holds a valid engine. */
    public static boolean isReady() {
        return BundleChecker.isEngineValid(AjxBundleManager.getInstance().getEngineDirPath());
    }
}
