package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the patches of a rollback one at a time and hands those in place to the bundle
 * manager: to the engine lists in the one-app mode, to the classic lists otherwise.
 */
public class PatchRouter implements Bundle2.BundleCallback {

    private static final PatchRouter INSTANCE = new PatchRouter();

    private List<Bundle2> submitted = new ArrayList<>();
    private final List<Bundle2> queue = new ArrayList<>();

    public static PatchRouter getInstance() {
        return INSTANCE;
    }

    public synchronized void submit(List<Bundle2> patches) {
        submitted = new ArrayList<>(patches);
        queue.clear();
        for (Bundle2 patch : patches) {
            if (!patch.alreadyLoaded) {
                queue.add(patch);
            }
        }
        next();
    }

    private synchronized void next() {
        if (!queue.isEmpty()) {
            queue.remove(0).startDownload(this);
            return;
        }
        List<Bundle2> inPlace = new ArrayList<>();
        for (Bundle2 patch : submitted) {
            if (patch.alreadyLoaded || patch.state == Bundle2.DONE) {
                inPlace.add(patch);
            }
        }
        if (AppConfig.INSTANCE.isOneApp()) {
            AjxBundleManager.getInstance().onDownloadedPatches(inPlace);
        } else {
            AjxBundleManager.getInstance().onPatchDownloaded(inPlace);
        }
    }

    @Override
    public void onBundleDownloaded(Bundle2 bundle) {
        next();
    }

    @Override
    public void onBundleReady(Bundle2 bundle) {
        next();
    }
}
