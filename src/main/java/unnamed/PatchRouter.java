package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the patches of a rollback one at a time and hands those in place to the bundle
 * manager: to the engine lists in the one-app mode, to the classic lists otherwise.
 */
public class PatchRouter implements AjxBundle.BundleCallback {

    private static final PatchRouter INSTANCE = new PatchRouter();

    private List<AjxBundle> submitted = new ArrayList<>();
    private final List<AjxBundle> queue = new ArrayList<>();

    public static PatchRouter getInstance() {
        return INSTANCE;
    }

    public synchronized void submit(List<AjxBundle> patches) {
        submitted = new ArrayList<>(patches);
        queue.clear();
        for (AjxBundle patch : patches) {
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
        List<AjxBundle> inPlace = new ArrayList<>();
        for (AjxBundle patch : submitted) {
            if (patch.alreadyLoaded || patch.state == AjxBundle.DONE) {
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
    public void onBundleDownloaded(AjxBundle bundle) {
        next();
    }

    @Override
    public void onBundleReady(AjxBundle bundle) {
        next();
    }
}
