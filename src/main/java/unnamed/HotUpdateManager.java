/*
 * Drives two hot-update pipelines for AJX bundles from server JSON responses. A full-update
 * response given to handleResponse becomes BundleGroups whose bundles wait in waitingBundles and
 * download one at a time through dispatchWaiting, with group progress saved in PrefStore. A diff
 * response given to handleServerResponse fills pendingGroups and readyBundles, installs one bundle
 * at a time through dispatchInstall, and saves progress in CacheStore. AjxBundle reports back
 * through the callback methods, each of which frees the in-flight slot and dispatches the next
 * bundle. When a pipeline drains, finished groups go to AjxBundleManager. hasNewGroups and
 * isRestored mark each pipeline as running, so an identical repeated response resumes from saved
 * groups.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bailongma.android.alc.api.IAlcService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热更新文件的下载管理器
 *
 */
public class HotUpdateManager implements AjxBundle.BundleCallback, AjxBundle.BundleStatusCallback {

    /**
     * Every listener callback is posted onto the main looper, so HotUpdateListener methods run on
     * the UI thread whatever thread the bundle callbacks arrive on.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked for null at each post site before a notify method is queued.
     */
    public HotUpdateListener listener;

    /**
     * Full-update queue of bundles not yet started; dispatchWaiting moves them from the head into
     * downloadingBundles.
     */
    public List<AjxBundle> waitingBundles = new ArrayList<>();
    /**
     * Full-update bundles in flight; dispatchWaiting keeps at most one here.
     */
    public List<AjxBundle> downloadingBundles = new ArrayList<>();

    /**
     * Diff queue of bundles awaiting install; onBundleRetry pushes a failed bundle back to the
     * front.
     */
    public List<AjxBundle> readyBundles = new ArrayList<>();
    /**
     * Diff bundles in flight; dispatchInstall keeps at most one here.
     */
    public List<AjxBundle> installingBundles = new ArrayList<>();

    /**
     * Groups of the full-update pipeline; saveGroups serializes them to PrefStore and restoreState
     * rebuilds them.
     */
    public List<BundleGroup> bundleGroups = new ArrayList<>();

    /**
     * Groups of the diff pipeline; saveInstallState serializes them to CacheStore and
     * restoreFromCache rebuilds them.
     */
    public List<BundleGroup> pendingGroups = new ArrayList<>();

    // 是否有待处理的全量更新组
    public boolean hasNewGroups = false;

    /**
     * Set by handleResponse and cleared by restoreState; lets shouldLoad accept web-targeted
     * bundles and is passed into each full-update AjxBundle.
     */
    public boolean isFullUpdate;
    /**
     * When true, handleServerResponse skips the comparison with the cached response and always
     * rebuilds the diff queue; restoreFromCache clears it.
     */
    public boolean isForced;

    /**
     * Marks the diff pipeline as running: set when a diff response or cached groups are queued,
     * cleared when onDownloadFinished reports or parsing yields nothing, and checked by
     * onDownloadFinished so it reports at most once per run.
     */
    public boolean isRestored = false;
    /**
     * Per-bundle progress keyed by bundle name and persisted per app version; updateBundleState
     * writes 1 on start, 2 on install and -1 on retry, and needsDownload reads it to skip or
     * resume bundles.
     */
    public HashMap<String, BundleState> bundleStates = new HashMap<>();
    /**
     * Bundle names from the server list, built alongside bundleStates by persistBundleStates;
     * allBundlesLoaded and hasChanges iterate it.
     */
    public List<String> bundleNames = new ArrayList<>();

    public Context context;
    /**
     * Bundle directory path captured in handleServerResponse; needsDownload checks it with
     * BundleChecker.
     */
    public String bundleDir;//diff

    // 记录下载更新的bundle总大小
    public long totalSize = 0;
    // 记录已经下载bundle的大小
    public long downloadedSize;
    // 记录bundle列表的总数量
    public long pendingCount;
    // 记录已经完成下载的bundle数量
    public long doneCount;

    /**
     * Copy of the last full-update publish order id; unlike publishOrderId it is not cleared after
     * reporting.
     */
    public String lastPublishOrderId = "";
    /**
     * Cleared right after its statistic is logged, so each order is reported once.
     */
    public String publishOrderId;  // 发单ID
    /**
     * Counts how often the same full-update response was resumed: restoreState increments it,
     * while a new response or the report in dispatchWaiting sets it back to 1. Example: a new
     * response sets 1, two identical repeats before the queue drains raise it to 3, reported as
     * time 3.
     */
    public int updateTime = 1;

    /**
     * Scratch directory whose top-level files cleanTmpDir deletes before each full-update run.
     */
    public File tmpDir;
    /**
     * Holds partially downloaded diff files named after the bundle; needsDownload adds their
     * length to downloadedSize.
     */
    public File diffTmpDir;

    /**
     * Keeps the application context rather than the caller's; the scratch directories are only
     * located here, not created.
     */
    public HotUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        tmpDir = new File(context.getCacheDir(), "ajx_diff_tmp");
        diffTmpDir = new File(context.getCacheDir(), "ajx_cp_diff_tmp");
    }


    /**
     * The notify methods run on the main thread through mainHandler; callers check listener for
     * null before posting them.
     */
    private void notifyComplete() {
        listener.onComplete();
    }

    private void notifyStart(long totalSize) {
        listener.onStart(totalSize);
    }

    private void notifyCancel() {
        listener.onCancel();
    }

    private void notifyError() {
        listener.onError();
    }

    private void notifyProgress(long downloadedSize, long step) {
        listener.onProgress(downloadedSize, step);
    }

    /**
     * Handles a failed install: records status 2 with -1 in CacheStore, posts onError, marks the
     * bundle -1 and puts it back at the head of readyBundles so it is the next one dispatchInstall
     * takes. For a bundle not in installingBundles only the status is written.
     */
    @Override
    public void onBundleRetry(AjxBundle bundle) {
        CacheStore.saveStatus(2, context, -1);
        if (installingBundles.contains(bundle)) {
            if (listener != null) {
                mainHandler.post(this::notifyError);
            }
            updateBundleState(bundle, -1);
            installingBundles.remove(bundle);
            readyBundles.add(0, bundle);
        }
    }

    /**
     * Starts waiting downloads while fewer than one is in flight, so bundles download strictly one
     * after another in queue order; each finishing callback calls this again. When both lists are
     * empty the run is over: the publish-order statistic is logged once, AjxBundleManager's lists
     * are cleared and flushFinishedGroups hands over the finished groups. Synchronized on this
     * manager, as is dispatchInstall.
     */
    public final synchronized void dispatchWaiting() {
        while (waitingBundles.size() > 0 && downloadingBundles.size() < 1) {
            AjxBundle bundle = waitingBundles.remove(0);
            downloadingBundles.add(bundle);
            bundle.startDownload(this);
        }
        // 更新结束,检测结束的时机后, resource ready
        if (waitingBundles.size() <= 0 && downloadingBundles.size() <= 0) {
            if (!TextUtils.isEmpty(publishOrderId)) {
                // 记录发单统计埋点
                JSONObject pkg = new JSONObject();
                try {
                    pkg.put("publishOrderId", publishOrderId);
                    pkg.put("time", updateTime);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
                // Cleared so a later drain with no new response does not report the same order
                // again.
                publishOrderId = "";
                Logger.log("ajxHotUpdate", pkg.toString());
                if (FeatureFlags.isEnabled()) {
                    Analytics.track("ajx_publish", "res_ready", pkg);
                }
                // Reset so the next order starts counting resumes from 1.
                updateTime = 1;
            }
            AjxBundleManager.getInstance().clearLists();
            flushFinishedGroups();
        }
    }

    /**
     * 依次安装就绪的bundle，全部完成后通知结束
     */
    public synchronized void dispatchInstall() {
        // Same one-at-a-time rule as dispatchWaiting, applied to the diff install queue.
        while (readyBundles.size() > 0 && installingBundles.size() < 1) {
            AjxBundle bundle = readyBundles.remove(0);
            installingBundles.add(bundle);
            bundle.startInstall(this);
        }

        // 更新结束的时机
        if (readyBundles.size() <= 0 && installingBundles.size() <= 0) {
            // Logs the publish order without the resume count, then clears it.
            if (!TextUtils.isEmpty(publishOrderId)) {
                // 记录发单统计埋点
                JSONObject pkg = new JSONObject();
                try {
                    pkg.put("publishOrderId", publishOrderId);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
                publishOrderId = "";
                Logger.log("ajxHotUpdate", pkg.toString());
            }
            // Runs on every drain, including an empty queue right after parsing;
            // onDownloadFinished itself returns unless isRestored is set.
            onDownloadFinished();
        }
    }

    /**
     * Decides whether a diff bundle must still be fetched and, as a side effect, adjusts the
     * progress counters from stored state. No state gives true. State 1 adds the length of its
     * partial file in diffTmpDir to downloadedSize and returns true. State 2 is normally counted
     * as done through addProgress and skipped. Any other state returns true.
     */
    public final boolean needsDownload(AjxBundle bundle) {
        boolean isDownload = true;
        BundleState state = bundleStates.get(bundle.name);
        if (state == null) {
            return isDownload;
        }
        // 状态: 2 已安装, 1 下载中
        if (state.state == 2) {
            // When the bundle directory fails the BundleChecker check yet every bundle is marked
            // installed, a bundle missing from the directory's list is fetched again and the
            // counters are rewound. Example: pendingCount 5, totalSize 1000, bundle.size 200 give
            // pendingCount 4, doneCount 4, downloadedSize 800. A bundle still listed is skipped
            // without adding progress.
            if (!BundleChecker.isValidFile(bundleDir) && allBundlesLoaded()) {
                if (!BundleChecker.readBundleList(bundleDir).contains(bundle.name)) {
                    pendingCount--;
                    doneCount = pendingCount;
                    downloadedSize = totalSize - bundle.size;
                    return isDownload;
                }
            } else {
                addProgress(bundle.size);
            }
        } else if (state.state == 1) {
            File tempFile = new File(diffTmpDir, state.bundleName);
            if (tempFile.exists()) {
                long currentLen = tempFile.length();
                downloadedSize += currentLen;
            }
        }
        if (state.state == 2) {
            isDownload = false;
        }
        return isDownload;
    }

    /**
     * 判断增量列表是否全部安装完成，通知列表更新
     */
    public final void flushFinishedGroups() {
        // Only acts during a full-update run. A group that is not ready, or non-empty and not
        // finished, keeps isAllEmpty false; empty groups are dropped, finished groups are dropped
        // with their bundles collected for AjxBundleManager, and unfinished ones stay and are
        // saved again.
        if (!hasNewGroups) {
            return;
        }
        boolean isAllEmpty = true;
        for (BundleGroup group : bundleGroups) {
            if (!group.isReady()) {
                isAllEmpty = false;
            }
        }
        List<AjxBundle> list = new ArrayList<>();
        List<BundleGroup> groups = new ArrayList<>();
        for (BundleGroup group : bundleGroups) {
            if (group.bundles.size() <= 0) {
                groups.add(group);
                continue;
            }
            if (group.isFinished()) {
                list.addAll(group.bundles);
                groups.add(group);
            } else {
                isAllEmpty = false;
            }
        }
        for (BundleGroup group : groups) {
            bundleGroups.remove(group);
        }
        if (isAllEmpty) {
            // Nothing is left to resume, so the saved response and groups are cleared; the next
            // identical response is then parsed afresh instead of restored.
            PrefStore.saveResponse(context, "");
            PrefStore.saveGroups(context, "");

        } else {
            saveGroups();
        }
        // Under the one-app flag the list is reported as a diff list of type 2 plus an ALC
        // performance record; otherwise as a patch list. The list may be empty.
        if (AppConfig.INSTANCE.isOneAppEnabled()) {
            AjxBundleManager.getInstance().onDiffListReady(list, "2");
            // 上报alc下载完成信息
            ServiceLocator.getService(IAlcService.class)
                    .addALCPerformance("oneAPP", "oneAPP", "onDownloadFinished: " + isAllEmpty + " listSize: " + list.size());
        } else {
            AjxBundleManager.getInstance().onPatchListUpdated(list);
        }
        // Clearing this lets the next identical response rebuild from saved groups in restoreState
        // instead of returning early as still running.
        hasNewGroups = false;
    }

    /**
     * Frees the download slot and starts the next waiting bundle; callbacks for bundles not in
     * flight are ignored. onBundleReady does the same.
     */
    @Override
    public void onBundleDownloaded(AjxBundle bundle) {
        if (downloadingBundles.contains(bundle)) {
            downloadingBundles.remove(bundle);
            dispatchWaiting();
        }
    }

    /**
     * Changes the state only for bundles known to bundleStates, then rewrites the whole map under
     * the current app version so progress survives a restart; unknown names write nothing.
     */
    public final void updateBundleState(AjxBundle bundle, int state) {
        BundleState bundleState = bundleStates.get(bundle.name);
        if (bundleState != null) {
            bundleState.state = state;
            String toStore = bundleState.serialize(bundleStates);
            CacheStore.writeBundleStates(context, AppConfig.INSTANCE.getAppVersion(), toStore);
        }
    }

    /**
     * Drops the diff pipeline's in-memory queues and groups without touching CacheStore or
     * cancelling a bundle already started.
     */
    public void resetQueues() {
        installingBundles.clear();
        readyBundles.clear();
        pendingGroups.clear();
    }

    /**
     * After a successful install marks the bundle 2, posts onCancel to the listener, frees the
     * install slot and dispatches the next ready bundle.
     */
    @Override
    public void onBundleInstalled(AjxBundle bundle) {
        if (installingBundles.contains(bundle)) {
            if (listener != null) {
                mainHandler.post(this::notifyCancel);
            }
            updateBundleState(bundle, 2);
            installingBundles.remove(bundle);
            dispatchInstall();
        }
    }

    /**
     * Resumes a diff run from groups saved in CacheStore. Returns true at once if a run is already
     * active, false if nothing is saved. Saved groups are cleared once loaded; onDownloadFinished
     * or saveInstallState writes back what remains. A JSON error keeps the groups parsed so far,
     * and zero restored groups still return true, in which case dispatchInstall immediately
     * reports an empty list.
     */
    public boolean restoreFromCache() {
        this.isForced = false;

        if (isRestored()) {
            return true;
        }
        pendingGroups.clear();
        installingBundles.clear();
        readyBundles.clear();

        String last = CacheStore.readGroups(context);
        if (TextUtils.isEmpty(last)) {
            return false;
        }
        try {
            JSONArray jsonArray = new JSONArray(last);
            int c = jsonArray.length();
            for (int i = 0; i < c; i++) {
                BundleGroup group = parseBundleGroup(jsonArray.getString(i));
                if (group != null) {
                    pendingGroups.add(group);
                }
            }
        } catch (JSONException ignore) {
            // do nothing
        }
        for (BundleGroup group : pendingGroups) {
            readyBundles.addAll(group.bundles);
        }
        this.isRestored = true;
        CacheStore.writeGroups(context, "");
        dispatchInstall();
        return true;

    }

    /**
     * Writes the remaining diff groups to CacheStore as a JSON array of each group's string form,
     * skipping empty strings; an empty result is stored as an empty string, which restoreFromCache
     * treats as nothing saved.
     */
    public final void saveInstallState() {
        if (pendingGroups.size() <= 0) {
            CacheStore.writeGroups(context, "");
            return;
        }
        JSONArray array = new JSONArray();
        for (BundleGroup group : pendingGroups) {
            String string = group.toString();
            if (!TextUtils.isEmpty(string)) {
                array.put(string);
            }
        }
        CacheStore.writeGroups(context, array.length() > 0 ? array.toString() : "");
    }

    /**
     * Only while a full-update run is active: resumes every group and saves the current group
     * list.
     */
    public void resumeGroups() {
        if (isHotUpdating()) {
            for (BundleGroup group : bundleGroups) {
                group.resume();
            }
            saveGroups();
        }
    }

    /**
     * 处理服务端的差量响应，产生增量更新的对象BundleGroup，加入队列进行安装
     *
     * @param response diff响应
     * @param isForced 是否强制更新
     * @param result   用于返回bundle数量和总大小
     * @return 需要diff的ajx bundle个数
     */
    public int handleServerResponse(String response, boolean isForced, ResponseResult result) {
        // The diff entry point. Empty or literal null clears the cached response and reports an
        // empty list. An unforced response equal to the cached one resumes from saved groups when
        // possible. Otherwise queues are reset and each group's bundles are parsed into
        // pendingGroups, with only those needing download put on readyBundles. Each empty or
        // unparsable case reports an empty list of type 1.
        this.isForced = isForced;
        if (TextUtils.isEmpty(response) || "null".equals(response)) {
            CacheStore.saveResponse(context, "");
            AjxBundleManager.getInstance().onDiffListReady(null, "1");
            return 0;
        } else if (!this.isForced) {
            // 与上次缓存的响应比较, 判断是否重复
            String oldResponse = CacheStore.readResponse(context);
            if (response.equals(oldResponse)) {
                // When nothing is saved to restore, falls through and parses the response anew.
                if (restoreFromCache()) {
                    return 0;
                }
            } else {
                CacheStore.writeGroups(context, ""); //clear
                resetQueues();
            }
        }
        // Marks the diff run active before parsing so onDownloadFinished, reached through
        // dispatchInstall, will report.
        isRestored = true;
        resetQueues();
        CacheStore.writeGroups(context, ""); //clear

        try {
            JSONObject root = new JSONObject(response);
            if (root.has("publishOrderId")) {
                publishOrderId = root.optString("publishOrderId");
            }
            if (!root.has("groups")) {
                isRestored = false;
                // 告知调用方diff bundles列表已经ready
                AjxBundleManager.getInstance().onDiffListReady(null, "1");
                return 0;
            }
            String groups = root.getString("groups");

            // Under the one-app flag, bundleInfo is stored as bundle_info.json only when groups is
            // non-empty and its own bundles array has entries.
            if (AppConfig.INSTANCE.isOneAppEnabled() && root.has("bundleInfo") &&
                    !TextUtils.isEmpty(root.getString("bundleInfo")) &&
                    !TextUtils.isEmpty(groups)) {
                String bundleInfo = root.getString("bundleInfo");
                JSONObject infoJson = new JSONObject(bundleInfo);
                String bundles = infoJson.getString("bundles");
                if (!TextUtils.isEmpty(bundles) && new JSONArray(bundles).length() > 0) {
                    BundleChecker.writeText(root.getString("bundleInfo"),
                            AjxBundleManager.getInstance().getBundleDirPath() +
                                    "/bundle_info.json");
                }
            }

            if (TextUtils.isEmpty(groups)) {
                isRestored = false;
                // 告知调用方diff bundles列表已经ready
                AjxBundleManager.getInstance().onDiffListReady(null, "1");
                return 0;
            }
            // 开始处理每个增量组
            JSONArray jsonArray = new JSONArray(groups);
            int bundleCount = jsonArray.length();
            if (bundleCount <= 0) {
                isRestored = false;
                // 告知调用方diff bundles列表已经ready
                AjxBundleManager.getInstance().onDiffListReady(null, "1");
                return 0;
            }
            // totalSize and result.bundleCount are overwritten per group, so with several groups
            // the last group's values are returned.
            for (int i = 0; i < bundleCount; i++) {
                String item = jsonArray.getString(i);
                if (TextUtils.isEmpty(item)) {
                    continue;
                }
                JSONObject object = new JSONObject(item);
                if (object.has("bundles")) {
                    String bundles = object.getString("bundles");
                    if (!TextUtils.isEmpty(bundles)) {
                        totalSize = object.optLong("totalSize");
                        JSONArray bundleArray = new JSONArray(bundles);
                        // 获取最新的版本号
                        if (bundleArray.length() > 0) {
                            AjxBundle firstBundle = new AjxBundle(context, bundleArray.getString(0), isForced);
                            // Only patch type 1 with a diff path records the raw bundles string as
                            // the diff version.
                            if (firstBundle.patchType == 1 && !TextUtils.isEmpty(firstBundle.getDiffPath())) {
                                saveDiffVersion(bundles);
                            }
                        }
                        BundleGroup group = new BundleGroup();
                        pendingGroups.add(group);

                        int bundleSize = bundleArray.length();
                        bundleDir = AjxBundleManager.getInstance().getBundleDirPath();
                        pendingCount = bundleSize;
                        // Must run before addDiffBundle: it loads or rebuilds bundleStates, which
                        // needsDownload reads to skip installed bundles.
                        persistBundleStates(bundleArray);
                        for (int j = 0; j < bundleSize; j++) {
                            addDiffBundle(bundleArray.getString(j), group);
                        }
                        result.bundleCount = bundleSize;
                    }
                }
            }

        } catch (JSONException ignore) {
            // A malformed response discards the partly built queues and leaves the cached response
            // unchanged.
            isRestored = false;
            resetQueues();
            AjxBundleManager.getInstance().onDiffListReady(null, "1");
            return 0;
        }
        result.totalSize = totalSize;
        // Cached only after a full parse, so the next identical response can be restored instead
        // of parsed.
        CacheStore.saveResponse(context, response);
        // Counted before dispatchInstall moves the first bundle into installingBundles; three
        // bundles needing download return 3.
        int count = readyBundles.size();
        dispatchInstall();
        return count;
    }

    /**
     * Returns downloadedSize and doneCount as a two-element array, in that order.
     */
    public long[] getProgress() {
        return new long[]{downloadedSize, doneCount};
    }

    /**
     * Forwards progress to the main thread only for the bundle being installed.
     */
    @Override
    public void onBundleProgress(AjxBundle bundle, long blockSize, long step) {
        if (installingBundles.contains(bundle)) {
            if (listener != null) {
                mainHandler.post(() -> notifyProgress(blockSize, step));
            }
        }
    }

    /**
     * 强制取消所有更新
     */
    public void cancelAll() {
        // Cancels each full-update group and empties that pipeline's lists; hasNewGroups and the
        // saved groups are left as they are.
        for (BundleGroup group : bundleGroups) {
            group.cancel();
        }
        downloadingBundles.clear();
        waitingBundles.clear();
        bundleGroups.clear();
    }

    // 全量服务端消息
    public void handleResponse(String response, boolean isFullUpdate) {
        // The full-update entry point, mirroring handleServerResponse with PrefStore, bundleGroups
        // and the download queue. An unforced identical response resumes through restoreState and
        // posts download state 0; a different one resets updateTime and cancels the running run.
        // Each group with a non-empty bundles string records a diff version and adds valid,
        // loadable bundles to waitingBundles.
        this.isFullUpdate = isFullUpdate;
        if (TextUtils.isEmpty(response) || "null".equals(response)) {
            PrefStore.saveResponse(context, "");
            AjxBundleManager.getInstance().onPatchListUpdated(null);
            return;
        } else if (!this.isFullUpdate) {
            String oldResponse = PrefStore.readResponse(context);
            if (response.equals(oldResponse)) {
                if (restoreState()) {
                    AjxBundleManager.getInstance().postDownloadState("0");
                    return;
                }
            } else {
                updateTime = 1;
                PrefStore.saveGroups(context, "");
                cancelAll();
            }
        }
        hasNewGroups = true;
        // Runs even when the branch above already cancelled, so a full update, or a repeat whose
        // restore found nothing, also starts from empty lists.
        cancelAll();
        cleanTmpDir();
        PrefStore.saveGroups(context, "");
        try {
            JSONObject root = new JSONObject(response);
            if (root.has("publishOrderId")) {
                publishOrderId = root.optString("publishOrderId");
                lastPublishOrderId = publishOrderId;
            }
            if (!root.has("groups")) {
                hasNewGroups = false;
                AjxBundleManager.getInstance().onPatchListUpdated(null);
                return;
            }

            String groups = root.getString("groups");
            if (TextUtils.isEmpty(groups)) {
                hasNewGroups = false;
                AjxBundleManager.getInstance().onPatchListUpdated(null);
                return;
            }
            // 开始处理每个增量组
            JSONArray jsonArray = new JSONArray(groups);
            int bundleCount = jsonArray.length();
            if (bundleCount <= 0) {
                hasNewGroups = false;
                AjxBundleManager.getInstance().onPatchListUpdated(null);
                return;
            }
            for (int i = 0; i < bundleCount; i++) {
                String item = jsonArray.getString(i);
                if (TextUtils.isEmpty(item)) {
                    continue;
                }
                JSONObject object = new JSONObject(item);
                if (object.has("bundles")) {
                    String bundles = object.getString("bundles");
                    if (!TextUtils.isEmpty(bundles)) {
                        JSONArray bundleArray = new JSONArray(bundles);
                        // 获取最新的版本号
                        if (bundleArray.length() > 0) {
                            // Unlike the diff path there is no patch type check: any non-empty
                            // group records its bundles string, which saveDiffVersion writes only
                            // under the one-app flag.
                            saveDiffVersion(bundles);
                        }
                        BundleGroup group = new BundleGroup();
                        bundleGroups.add(group);

                        int bundleSize = bundleArray.length();
                        for (int j = 0; j < bundleSize; j++) {
                            addBundleToGroup(bundleArray.getString(j), group);
                        }
                    }
                }
            }
        } catch (JSONException ignore) {
            // A parse error posts download state 0 instead of an empty patch list, and the
            // response is not cached.
            hasNewGroups = false;
            AjxBundleManager.getInstance().postDownloadState("0");
            return;
        }
        PrefStore.saveResponse(context, response);
        // With no valid bundle queued this drains at once and flushFinishedGroups reports an empty
        // list.
        dispatchWaiting();
    }

    /**
     * 服务端下发的更新内容
     *
     * @param value 更新内容
     * @return BundleGroup
     */
    public final BundleGroup parseBundleGroup(String value) {
        // Parses one saved group, a JSON array of bundle strings. Null or invalid bundles are
        // skipped; a group with no valid bundle, or any JSON error, gives null, which both restore
        // methods skip.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(value);
            int count = array.length();
            List<AjxBundle> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String item = array.getString(i);
                AjxBundle bundle = AjxBundle.parse(context, item);
                if (bundle == null || !bundle.isValid()) {
                    continue;
                }
                list.add(bundle);
            }
            // filter the broken bundle
            if (list.size() > 0) {
                BundleGroup group = new BundleGroup();
                group.bundles = list;
                return group;
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * PrefStore counterpart of restoreFromCache for the full-update run. updateTime is bumped
     * before the active check, so every repeated response counts as a resume even while a run is
     * still going. Returns false only when nothing is saved.
     */
    public boolean restoreState() {
        isFullUpdate = false;
        updateTime++;
        if (isHotUpdating()) {
            return true;
        }
        bundleGroups.clear();
        downloadingBundles.clear();
        waitingBundles.clear();

        String last = PrefStore.readGroups(context);
        if (TextUtils.isEmpty(last)) {
            return false;
        }
        try {
            JSONArray jsonArray = new JSONArray(last);
            int c = jsonArray.length();
            for (int i = 0; i < c; i++) {
                BundleGroup group = parseBundleGroup(jsonArray.getString(i));
                if (group != null) {
                    bundleGroups.add(group);
                }
            }
        } catch (JSONException ignore) {
            // do nothing
        }
        for (BundleGroup group : bundleGroups) {
            waitingBundles.addAll(group.bundles);
        }
        // Set before dispatching so flushFinishedGroups, reached when the queue drains, reports
        // the restored groups.
        hasNewGroups = true;
        PrefStore.saveGroups(context, "");
        dispatchWaiting();
        return true;
    }

    /**
     * Reconciles stored bundle states with the server list. Stored states are loaded only when
     * nothing is in memory. They are kept when the list has the same size and no new name, so
     * installed bundles are skipped; otherwise counters and states are reset and rebuilt from the
     * server entries. Example: stored a,b with server a,b are kept; server a,c or just a rebuilds.
     */
    public final void persistBundleStates(JSONArray serverArray) throws JSONException {
        String version = AppConfig.INSTANCE.getAppVersion();
        BundleState state = new BundleState();
        String last = CacheStore.readBundleStates(context, version);
        if (!TextUtils.isEmpty(last) && bundleNames.isEmpty()) {
            state.restoreFrom(last, bundleStates, bundleNames);
        }

        int c = serverArray.length();
        // An empty server array never rebuilds, leaving existing states in place.
        if (c > 0 && (TextUtils.isEmpty(last) || bundleNames.size() != c || hasChanges(serverArray))) {
            downloadedSize = 0;
            doneCount = 0;
            bundleNames.clear();
            bundleStates.clear();
            CacheStore.writeBundleStates(context, version, "");
            for (int i = 0; i < c; i++) {
                state.addFrom(serverArray.getString(i), bundleStates, bundleNames);
            }
            String toStore = state.serialize(bundleStates);
            CacheStore.writeBundleStates(context, version, toStore);
        }
    }

    /**
     * PrefStore counterpart of saveInstallState for bundleGroups.
     */
    public final void saveGroups() {
        if (bundleGroups.size() <= 0) {
            PrefStore.saveGroups(context, "");
            return;
        }
        JSONArray array = new JSONArray();
        for (BundleGroup group : bundleGroups) {
            String string = group.toString();
            if (!TextUtils.isEmpty(string)) {
                array.put(string);
            }
        }
        PrefStore.saveGroups(context, array.length() > 0 ? array.toString() : "");
    }

    /**
     * Marks the installing bundle 1 so needsDownload later counts its partial file, and posts
     * onStart with its size.
     */
    @Override
    public void onBundleStart(AjxBundle bundle, long totalSize) {
        if (installingBundles.contains(bundle)) {
            if (listener != null) {
                mainHandler.post(() -> notifyStart(totalSize));
            }
            updateBundleState(bundle, 1);
        }
    }

    /**
     * Calls resume on each pending diff group, then drops the diff queues and groups; saved groups
     * in CacheStore are untouched.
     */
    public void stopAll() {
        for (BundleGroup group : pendingGroups) {
            group.resume();
        }
        installingBundles.clear();
        readyBundles.clear();
        pendingGroups.clear();
    }

    @Override
    public void onBundleReady(AjxBundle bundle) {
        if (downloadingBundles.contains(bundle)) {
            downloadingBundles.remove(bundle);
            dispatchWaiting();
        }
    }

    /**
     * Only under the one-app flag, writes a non-empty raw bundles string to diff_version.json
     * under the bundle root path.
     */
    public final void saveDiffVersion(String diffVersion) {
        if (!AppConfig.INSTANCE.isOneAppEnabled()) {
            return;
        }
        if (!TextUtils.isEmpty(diffVersion)) {
            BundleChecker.writeText(diffVersion, AjxBundleManager.getInstance().getBundleRootPath() +
                            "/diff_version.json");
        }
    }

    public void setListener(HotUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Finishes a diff run with the same group sweep as flushFinishedGroups, over pendingGroups and
     * CacheStore, then records status 1, reports the finished bundles with type 1, posts
     * onComplete and clears isRestored so a later drain does not report again.
     */
    public final void onDownloadFinished() {
        if (!isRestored) {
            return;
        }
        boolean isAllEmpty = true;
        for (BundleGroup group : pendingGroups) {
            if (!group.isReady()) {
                isAllEmpty = false;
            }
        }
        List<AjxBundle> list = new ArrayList<>();
        List<BundleGroup> groups = new ArrayList<>();
        for (BundleGroup group : pendingGroups) {
            if (group.bundles.size() <= 0) {
                groups.add(group);
                continue;
            }
            if (group.isFinished()) {
                list.addAll(group.bundles);
                groups.add(group);
            } else {
                isAllEmpty = false;
            }
        }
        for (BundleGroup group : groups) {
            pendingGroups.remove(group);
        }
        if (isAllEmpty) {
            CacheStore.saveResponse(context, "");
            CacheStore.writeGroups(context, "");

        } else {
            saveInstallState();
        }
        CacheStore.saveStatus(1, context, 1);
        AjxBundleManager.getInstance().onDiffListReady(list, "1");
        if (listener != null) {
            mainHandler.post(this::notifyComplete);
        }
        isRestored = false;
    }

    public void setRestored(boolean restored) {
        isRestored = restored;
    }

    /**
     * Counts one more finished bundle and adds its bytes; sizes 300 and 200 give doneCount 2 and
     * downloadedSize 500.
     */
    public final void addProgress(long diff) {
        doneCount++;
        downloadedSize += diff;
    }

    /**
     * True when every named bundle is in state 2, and also when bundleNames is empty.
     */
    public final boolean allBundlesLoaded() {
        for (int i = 0; i < bundleNames.size(); i++) {
            BundleState state = bundleStates.get(bundleNames.get(i));
            if (state.state != 2) {
                return false;
            }
        }
        return true;
    }

    /*
     * To determine whether the bundle is registered to the current platform
     * targetType "web" is only loaded on a full update
     */
    public final boolean shouldLoad(AjxBundle bundle) {
        // The bundle's own targetType wins, else the registered BundleInfo's; matching ignores
        // case. Empty, all, or any value other than web loads; web loads only during a full
        // update. Example: WEB with isFullUpdate false gives false.
        String targetType = "";
        if (!TextUtils.isEmpty(bundle.targetType)) {
            targetType = bundle.targetType;
        } else {
            BundleInfo bundleInfo = AjxBundleManager.getInstance().getBundleInfo(bundle.bundleId);
            if (bundleInfo != null) {
                targetType = bundleInfo.targetType;
            }
        }
        if (TextUtils.isEmpty(targetType)) {
            return true;
        } else if (!"all".equalsIgnoreCase(targetType)) {
            return !"web".equalsIgnoreCase(targetType) || isFullUpdate;
        } else {
            return true;
        }
    }

    /**
     * True when any server entry names a bundle not in bundleNames; removals are caught by the
     * size check in persistBundleStates. A JSON error is logged and counts as no change.
     */
    public final boolean hasChanges(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                BundleState currState = new BundleState(array.getString(i));
                if (!bundleNames.contains(currState.bundleName)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return false;
    }

    public boolean isRestored() {
        return isRestored;
    }

    //全量
    public final void addBundleToGroup(String content, BundleGroup group) {
        // Builds a full-update bundle; the check interval is updated for every non-empty entry,
        // but only valid bundles that shouldLoad accepts join the group and waitingBundles.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        AjxBundle bundle = new AjxBundle(context, content, isFullUpdate);
        if (AppConfig.INSTANCE.isOneAppEnabled()) {
            CacheStore.saveBundleName(context, bundle.name);
        }
        AjxBundleManager.getInstance().updateCheckInterval(bundle);
        if (bundle.isValid() && shouldLoad(bundle)) {
            waitingBundles.add(bundle);
            group.addBundle(bundle);
        }
    }

    /**
     * Reports whether a full-update run is active.
     */
    public boolean isHotUpdating() {
        return hasNewGroups;
    }


    //差量
    public final void addDiffBundle(String content, BundleGroup group) {
        // Builds a diff bundle. A valid, loadable bundle always joins the group, so it is reported
        // when the group finishes, but goes on readyBundles only if needsDownload says so; others
        // get errorCode 4. needsDownload is evaluated only for valid, loadable bundles, so its
        // progress updates apply to those alone.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        AjxBundle bundle = new AjxBundle(context, content, isForced);
        CacheStore.saveBundleName(context, bundle.name);
        AjxBundleManager.getInstance().updateEngineCheckInterval(bundle);
        if (bundle.isValidDiff() && shouldLoad(bundle)) {
            group.addBundle(bundle);
        }
        if (!bundle.isValidDiff() || !shouldLoad(bundle) || !needsDownload(bundle)) {
            bundle.errorCode = 4;
        } else {
            readyBundles.add(bundle);
        }
    }


    /**
     * Deletes only regular files directly inside tmpDir; subdirectories stay, and a null listing
     * is skipped.
     */
    public final void cleanTmpDir() {
        if (tmpDir.exists() && tmpDir.isDirectory()) {
            File[] files = tmpDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        FileDeleter.delete(file);
                    }
                }
            }
        }
    }

    /**
     * Diff counterpart of resumeGroups: while a diff run is active, resumes each pending group and
     * saves them.
     */
    public void resumeAll() {
        if (isRestored()) {
            for (BundleGroup group : pendingGroups) {
                group.resume();
            }
            saveInstallState();
        }
    }

    /**
     * Events arrive on the main thread through mainHandler; onStart and onProgress are sent only
     * for the bundle being installed.
     */
    public interface HotUpdateListener {
        void onComplete();

        void onStart(long totalSize);

        void onProgress(long downloadedSize, long step);

        void onError();

        void onCancel();
    }
}
