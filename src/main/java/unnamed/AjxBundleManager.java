/*
 * Keeps the lists of ajx resource bundles and their patch state, and drives update checks and
 * patch application for them. Bundle descriptions are read from a bundle_info.json, found either
 * in the app assets or in the per-tenant engine directory, into one of two name-list and info-map
 * pairs. The engine pair is used when AppConfig reports one-app mode; the other pair is used
 * otherwise. Both pairs are persisted through PrefStore or CacheStore, and their serialized form
 * is handed to Ajx.changeBaseAjx. Update requests are built from each bundle's current and base
 * versions and sent through INetworkService, with the responses handed to a HotUpdateManager,
 * while the patch-list methods record incoming patches and save the state again. init must run
 * first, and download states reach the ajx side through a Handler after a 10 second delay.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.autonavi.jni.ajx3.platform.ackor.AjxFileInfo;
import com.autonavi.jni.ajx3.platform.ackor.Parcel;
import com.autonavi.minimap.ajx3.Ajx;
import com.autonavi.minimap.ajx3.TarGzipUtil;
import com.autonavi.minimap.ajx3.core.JsFunctionCallback;
import com.autonavi.minimap.ajx3.util.LogHelper;
import com.autonavi.utils.io.FileUtil;
import com.autonavi.utils.io.IOUtil;
import com.bailongma.ajx3.upgrade.NativeDownLoadPage;
import com.bailongma.android.localstorage.api.interfaces.ILocalStorage;
import com.bailongma.android.migrate.api.IRollBackCallback;
import com.bailongma.android.multicloud.api.IMultiCloudService;
import com.bailongma.android.multicloud.api.bean.ApiRequestConfig;
import com.bailongma.android.network.api.INetworkService;
import com.bailongma.android.network.api.Result;
import com.bailongma.android.pages.api.IPagesService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ajx资源包管理
 */
public class AjxBundleManager {

    // ========== 常量 ==========
    private static final String DIFF_DIR_NAME_ONEAPP = "ajx_diff";

    // ========== 接口 ==========
    public interface UpdateResultListener { void onResult(ResponseResult result, int source); }
    /**
     * Receives null when fetchUpdate finds bundles already queued in bundleLoader; otherwise it
     * receives a ResponseResult carrying the loader's code and the downloaded and total sizes.
     */
    public interface CheckResultListener { void onCheckResult(ResponseResult result); }
    /**
     * Notified at most once per assignment: every call site that reports to it sets the field back
     * to null right after.
     */
    public interface ApplyListener { void onFailed(); void onSuccess(); }
    /**
     * onStartDone calls onCancel when the stored productId is empty or the stored eid differs from
     * the tenant id, and calls onDone otherwise.
     */
    public interface LoadStateCallback { void onCancel(); void onDone(); }

    // ========== 静态字段 ==========
    public static String downloadVersion = "";

    /**
     * Holder idiom: INSTANCE is built when this nested class is first initialized, which happens
     * on the first getInstance call rather than when the outer class loads.
     */
    public static class InstanceHolder {
        public static final AjxBundleManager INSTANCE = new AjxBundleManager();
        public static AjxBundleManager getInstance() { return INSTANCE; }
    }

    // ========== 实例字段 ==========
    public Context context;
    /**
     * Non-one-app pair: bundleNames keeps the order of the bundles and bundleInfoMap holds one
     * BundleInfo per name, and save and merge walk the list to look each name up in the map.
     */
    public HashMap<String, BundleInfo> bundleInfoMap = new HashMap<>();
    public List<String> bundleNames = new ArrayList<>();
    /**
     * One-app counterpart of bundleNames and bundleInfoMap, chosen wherever
     * AppConfig.INSTANCE.isOneApp() is true and persisted through CacheStore instead of PrefStore.
     */
    public HashMap<String, BundleInfo> engineBundleInfoMap = new HashMap<>();
    public List<String> engineBundleNames = new ArrayList<>();
    /**
     * Overwritten by every parse of a bundle_info.json that has an engineVersion key; when it is
     * empty, the request builders fall back to readEngineVersion or to CacheStore.
     */
    public String engineVersion;
    /**
     * Set from engineLoader.lastPublishOrderId after onPatchListUpdated records patches, and
     * compared by isSamePublishId so that a response with the same publish order id is not applied
     * twice; volatile makes a write visible to other threads.
     */
    public volatile String cachedPublishId;
    /**
     * Set by every initialization path; checkBundleUpdate and requestPatchUpdate run a lazy
     * initialization first when it is still false.
     */
    public boolean initialized = false;
    public boolean cleanupDone = false;
    public boolean forceReload = false;
    /**
     * onStartDone copies this into rollbackRequested on the engine path and then always resets it
     * to false.
     */
    public boolean starting = false;
    public boolean rollbackRequested = false;
    public boolean skipLoad = false;
    public boolean pendingRefresh = false;
    /**
     * Parallel lists by index: when the name at index i fails to append in applyPendingEffects,
     * the patches at index i are reverted.
     */
    public List<String> pendingEffectNames = new ArrayList<>();
    public List<List<AjxBundle>> pendingEffectPatches = new ArrayList<>();
    /**
     * Rollback handoff: notifyRollBack sets rollBackPending when no callback is registered yet,
     * and setRollBackCallback later delivers pendingInfoJson to the new callback; both run under
     * lock.
     */
    public volatile IRollBackCallback rollBackCallback;
    public AtomicBoolean rollBackPending = new AtomicBoolean(false);
    /**
     * Last rollbackInfo JSON seen in an update response; passed to the rollback callback once
     * patches finish downloading.
     */
    public String pendingInfoJson;
    public final Object lock = new Object();
    public File bundleRootDir;
    /**
     * When not null, replaces "ajx_file_base" as the asset directory for reading bundle_info.json
     * and for building bundle paths.
     */
    public String overrideAssetDir = null;
    /**
     * Temporary directories in the cache dir; clearBundleDir empties cpDiffTmpDir in one-app mode
     * and diffTmpDir otherwise.
     */
    public File diffTmpDir;
    public File cpDiffTmpDir;
    /**
     * engineLoader serves checkBundleUpdate and the cancel paths, while bundleLoader serves
     * requestPatchUpdate and fetchUpdate.
     */
    public HotUpdateManager engineLoader;
    public HotUpdateManager bundleLoader;
    /**
     * Set only while checkBundleUpdate builds its request, and cleared again before the fetch is
     * sent.
     */
    public boolean requestInFlight = false;
    public ApplyListener applyListener = null;
    /**
     * Regenerated for each update request and attached to every Analytics report about that
     * request.
     */
    public String traceId = "";
    public boolean skipEngineCheck = false;
    public boolean loaded = false;
    /**
     * false while initBundles has left a load pending because loaded was true; setLoaded(false)
     * then runs that load and sets it back to true.
     */
    public boolean idle = true;
    public boolean showLoading = true;
    /**
     * Handler's no-argument constructor attaches it to the Looper of the thread that creates this
     * instance, so postDownloadState messages are handled on that thread.
     */
    public DownloadStateHandler messageHandler = new DownloadStateHandler(this);
    public UpdateResultListener resultListener;
    public LoadStateCallback loadCallback;
    public DownloadTask downloadTask;
    /**
     * Time of the last request sent by checkBundleUpdate, used to throttle checks whose publishId
     * is "2".
     */
    public long lastFetchTime;

    /**
     * Read by DownloadStateHandler when a delayed message is delivered, so it reports the value at
     * delivery time, not at posting time.
     */
    public static String getDownloadVersion() { return downloadVersion; }

    public static AjxBundleManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Must run before the other methods: most of them use context, bundleRootDir, the temporary
     * directories or the two loaders without a null check.
     */
    public void init(Context context) {
        this.context = context;
        bundleRootDir = new File(context.getFilesDir(), getDiffDirName());
        diffTmpDir = new File(context.getCacheDir(), "ajx_diff_tmp");
        cpDiffTmpDir = new File(context.getCacheDir(), "ajx_cp_diff_tmp");
        engineLoader = new HotUpdateManager(context);
        bundleLoader = new HotUpdateManager(context);
    }

    /**
     * Example: tenant "t1" gives "t1/ajxdiff" under the files dir; in ajx diff mode the tenant is
     * ignored and "ajx_diff" is used.
     */
    public String getDiffDirName() {
        AppConfig config = AppConfig.INSTANCE;
        String tenantId = config.getTenantId();
        String dir = tenantId + "/ajxdiff";
        if (config.isAjxDiffMode()) dir = DIFF_DIR_NAME_ONEAPP;
        return dir;
    }

    // ========== 生命周期方法 ==========

    public void startInit(boolean forceReload, boolean skipEngineCheck, LoadStateCallback callback) {
        // Cancels the web load already in progress and drops its applyListener before starting a
        // new load with the loading UI shown.
        cancelLoadingWeb();
        initBundles(forceReload, skipEngineCheck, callback, true);
    }

    /**
     * Stores every argument in fields so that a load deferred because loaded is true can later be
     * run by setLoaded(false) with the same settings. Note that skipEngineCheck is passed to
     * loadBundles as its isEngine flag.
     */
    public void initBundles(boolean forceReload, boolean skipEngineCheck,
                            LoadStateCallback callback, boolean showLoading) {
        // The engine state is cleared only when the engine check is not skipped.
        if (!skipEngineCheck) EngineState.clearEngine(context);
        idle = false;
        this.showLoading = showLoading;
        this.skipEngineCheck = skipEngineCheck;
        this.loadCallback = callback;
        this.forceReload = forceReload;
        // When already loaded, nothing is loaded now and idle stays false, which marks the load as
        // pending for setLoaded.
        if (!loaded) {
            idle = true;
            resetEngineLists();
            loadBundles(skipEngineCheck, callback, showLoading);
        }
    }

    /**
     * Returns its argument unchanged. A false argument while a load is pending runs it first, and
     * the flag is written only afterwards.
     */
    public boolean setLoaded(boolean loaded) {
        if (!loaded && !idle) {
            idle = true;
            resetEngineLists();
            loadBundles(skipEngineCheck, loadCallback, showLoading);
        }
        this.loaded = loaded;
        return loaded;
    }

    /**
     * Reports whether engineLoader is in a hot update, and false before init creates the loader.
     */
    public boolean isEngineReady() {
        return engineLoader != null && engineLoader.isHotUpdating();
    }

    // ========== 资源路径方法 ==========

    public String getBundleRootPath() {
        // Rebuilds bundleRootDir on every call, so the field follows any change of tenant or diff
        // mode made since init.
        String path = context.getFilesDir() + "/" + getDiffDirName();
        bundleRootDir = new File(path);
        return bundleRootDir.getAbsolutePath();
    }

    public String getEngineDirPath() {
        String tenantId = AppConfig.INSTANCE.getTenantId();
        // Example: tenant "t1" gives <filesDir>/t1/ajxbase; this is where the engine's
        // bundle_info.json and engineBundleInfo.json are read.
        String path = context.getFilesDir() + "/" + tenantId + "/ajxbase";
        return new File(path).getAbsolutePath();
    }

    public String getBundleDirPath() {
        return bundleRootDir.getAbsolutePath();
    }

    public void setAssetDir(String dirName) {
        this.overrideAssetDir = dirName;
    }

    public void setResultListener(UpdateResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Returns "" when the bundle is unknown in the current mode's map or has no effectDir.
     * Otherwise, with effectDir "p1", it returns <engine dir>/p1 as an absolute path outside diff
     * mode, and the asset-relative "ajx_file_base/p1" (or the override) in diff mode.
     */
    public String getBundleDir(String bundleName) {
        AppConfig config = AppConfig.INSTANCE;
        BundleInfo info = null;
        if (config.isOneApp()) {
            info = engineBundleInfoMap.get(bundleName);
        } else {
            info = bundleInfoMap.get(bundleName);
        }
        if (info == null) return "";
        if (TextUtils.isEmpty(info.effectDir)) return "";
        else if (!config.isAjxDiffMode()) {
            return getEngineDirPath() + "/" + info.effectDir;
        } else {
            String base = overrideAssetDir != null ? overrideAssetDir : "ajx_file_base";
            return base + "/" + info.effectDir;
        }
    }

    /**
     * Returns null both when the asset is missing and when reading fails or runs out of memory;
     * callers treat null as "no bundle_info.json". Data is read in 1 KB chunks.
     */
    public static byte[] readAssetBytes(Context context, String assetPath) {
        byte[] output = null;
        AssetManager assetManager = context.getAssets();
        try (InputStream stream = assetManager.open(assetPath)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = stream.read(buf)) > -1) baos.write(buf, 0, len);
            output = baos.toByteArray();
            baos.close();
        } catch (IOException | OutOfMemoryError e) {
        }
        return output;
    }

    // ========== Bundle初始化和管理 ==========

    public final void mergeBundleName(Context context) {
        // Re-reads bundle_info.json, from the engine dir when one-app mode has flag 5 set to 1, or
        // from assets otherwise, and rebuilds the non-one-app pair from it. Old bundles listed
        // again have their files cleared and are replaced by fresh entries; expired old bundles
        // are cleared and dropped; the remaining old bundles are kept with lastCheckTime reset to
        // 0. An early return leaves the current lists untouched.
        String content;
        if (AppConfig.INSTANCE.isOneApp() && CacheStore.getIntFlag(5, this.context) == 1) {
            String filePath = getEngineDirPath() + "/bundle_info.json";
            content = BundleChecker.readFileText(filePath);
            if (TextUtils.isEmpty(content)) return;
        } else {
            String base = overrideAssetDir != null ? overrideAssetDir : "ajx_file_base";
            String assetName = base + "/bundle_info.json";
            byte[] assetData = readAssetBytes(context, assetName);
            if (assetData == null) return;
            content = new String(assetData);
        }
        HashMap<String, BundleInfo> newBundles = new HashMap<>();
        List<String> newBundleNames = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("engineVersion")) {
                engineVersion = object.getString("engineVersion");
            }
            if (!object.has("bundles")) return;
            String bundlesString = object.getString("bundles");
            if (TextUtils.isEmpty(bundlesString)) return;
            JSONArray bundles = new JSONArray(bundlesString);
            int count = bundles.length();
            if (count <= 0) return;
            for (int i = 0; i < count; i++) {
                String bundleStr = bundles.getString(i);
                if (TextUtils.isEmpty(bundleStr)) continue;
                JSONObject bundleObj = new JSONObject(bundleStr);
                if (!bundleObj.has("name") || !bundleObj.has("fileName"))
                    continue;
                String bundleName = bundleObj.getString("name");
                String fileName = bundleObj.getString("fileName");
                // A bundle without "env" is treated as "all".
                String env = bundleObj.has("env") ? bundleObj.getString("env") : "all";
                // The interval comes from the file, otherwise from the previous entry of the same
                // name, otherwise it is -1.
                long interval = -1;
                if (bundleObj.has("checkInterval")) {
                    interval = bundleObj.getLong("checkInterval");
                } else {
                    BundleInfo old = bundleInfoMap.get(bundleName);
                    if (old != null) interval = old.checkInterval;
                }
                // The list and map are only extended after both name and fileName prove non-empty,
                // so entries skipped here leave no trace.
                if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(bundleName)) continue;
                newBundleNames.add(bundleName);
                BundleInfo info = new BundleInfo(bundleName, fileName, env);
                info.checkInterval = interval;
                info.lastCheckTime = 0;
                newBundles.put(info.bundleName, info);
            }
        } catch (JSONException e) { ErrorLogger.logError(e); }
        for (String n : bundleNames) {
            BundleInfo info = bundleInfoMap.get(n);
            if (info == null) continue;
            // A bundle present in both old and new data keeps the new entry; only the old entry's
            // files are removed.
            if (newBundleNames.contains(n)) {
                info.clearFiles(bundleRootDir.getAbsolutePath());
                continue;
            }
            if (info.isExpired()) {
                info.clearFiles(bundleRootDir.getAbsolutePath());
                continue;
            }
            newBundleNames.add(n);
            newBundles.put(n, info);
            // Carried-over bundles get lastCheckTime 0, which makes them due at once under
            // isUpdateDue.
            info.lastCheckTime = 0;
        }
        bundleNames.clear();
        bundleNames = newBundleNames;
        bundleInfoMap = newBundles;
        // The merged state is saved right away, so a later restore from PrefStore sees it.
        PrefStore.setEngineVersion(context, engineVersion);
        saveBundleToSp();
    }

    /**
     * Same merge as mergeBundleName, applied to the engine pair and gated by CacheStore flag 6
     * instead of the one-app check plus flag 5. It persists the version through CacheStore and
     * calls saveEngineBundleToSp. File cleanup still uses bundleRootDir.
     */
    public final void mergeEngineName(Context context) {
        String content;
        if (CacheStore.getIntFlag(6, this.context) == 1) {
            String filePath = getEngineDirPath() + "/bundle_info.json";
            content = BundleChecker.readFileText(filePath);
            if (TextUtils.isEmpty(content)) return;
        } else {
            String base = overrideAssetDir != null ? overrideAssetDir : "ajx_file_base";
            String assetName = base + "/bundle_info.json";
            byte[] assetData = readAssetBytes(context, assetName);
            if (assetData == null) return;
            content = new String(assetData);
        }
        HashMap<String, BundleInfo> newBundles = new HashMap<>();
        List<String> newBundleNames = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("engineVersion")) {
                engineVersion = object.getString("engineVersion");
            }
            if (!object.has("bundles")) return;
            String bundlesString = object.getString("bundles");
            if (TextUtils.isEmpty(bundlesString)) return;
            JSONArray bundles = new JSONArray(bundlesString);
            int count = bundles.length();
            if (count <= 0) return;
            for (int i = 0; i < count; i++) {
                String bundleStr = bundles.getString(i);
                if (TextUtils.isEmpty(bundleStr)) continue;
                JSONObject bundleObj = new JSONObject(bundleStr);
                if (!bundleObj.has("name") || !bundleObj.has("fileName"))
                    continue;
                String bundleName = bundleObj.getString("name");
                String fileName = bundleObj.getString("fileName");
                String env = bundleObj.has("env") ? bundleObj.getString("env") : "all";
                long interval = -1;
                if (bundleObj.has("checkInterval")) {
                    interval = bundleObj.getLong("checkInterval");
                } else {
                    BundleInfo old = engineBundleInfoMap.get(bundleName);
                    if (old != null) interval = old.checkInterval;
                }
                if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(bundleName)) continue;
                newBundleNames.add(bundleName);
                BundleInfo info = new BundleInfo(bundleName, fileName, env);
                info.checkInterval = interval;
                info.lastCheckTime = 0;
                newBundles.put(info.bundleName, info);
            }
        } catch (JSONException e) { ErrorLogger.logError(e); }
        for (String n : engineBundleNames) {
            BundleInfo info = engineBundleInfoMap.get(n);
            if (info == null) continue;
            if (newBundleNames.contains(n)) {
                info.clearFiles(bundleRootDir.getAbsolutePath());
                continue;
            }
            if (info.isExpired()) {
                info.clearFiles(bundleRootDir.getAbsolutePath());
                continue;
            }
            newBundleNames.add(n);
            newBundles.put(n, info);
            info.lastCheckTime = 0;
        }
        engineBundleNames.clear();
        engineBundleNames = newBundleNames;
        engineBundleInfoMap = newBundles;
        CacheStore.setEngineVersion(context, engineVersion);
        saveEngineBundleToSp();
    }

    /**
     * isEngine chooses only the source (the engine dir or assets); the mode's list and map are
     * chosen by isOneApp. Parsed bundles are appended without clearing the existing entries. Names
     * are joined with ";", so bundles a and b give "a;b". Returns the serialized info just
     * persisted, or null on any early return.
     */
    public final String loadBundleInfo(Context context, boolean isEngine) {
        String bundleInfo;
        if (isEngine) {
            String path = getEngineDirPath() + "/bundle_info.json";
            bundleInfo = BundleChecker.readFileText(path);
            if (TextUtils.isEmpty(bundleInfo)) return null;
        } else {
            String base = overrideAssetDir != null ? overrideAssetDir : "ajx_file_base";
            String assetName = base + "/bundle_info.json";
            byte[] assetData = readAssetBytes(context, assetName);
            if (assetData == null) return null;
            bundleInfo = new String(assetData);
        }
        StringBuilder nameBuilder = new StringBuilder();
        try {
            JSONObject object = new JSONObject(bundleInfo);
            if (object.has("engineVersion")) {
                engineVersion = object.getString("engineVersion");
            }
            if (!object.has("bundles")) return null;
            String bundlesString = object.getString("bundles");
            if (TextUtils.isEmpty(bundlesString)) return null;
            JSONArray bundles = new JSONArray(bundlesString);
            int count = bundles.length();
            if (count <= 0) return null;
            for (int i = 0; i < count; i++) {
                String bundleStr = bundles.getString(i);
                if (TextUtils.isEmpty(bundleStr)) continue;
                JSONObject bundleObj = new JSONObject(bundleStr);
                if (!bundleObj.has("name") || !bundleObj.has("fileName"))
                    continue;
                String bundleName = bundleObj.getString("name");
                String fileName = bundleObj.getString("fileName");
                String env = bundleObj.has("env") ? bundleObj.getString("env") : "all";
                long interval = -1;
                if (bundleObj.has("checkInterval")) {
                    interval = bundleObj.getLong("checkInterval");
                }
                if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(bundleName)) continue;
                if (nameBuilder.length() <= 0) {
                    nameBuilder.append(bundleName);
                } else {
                    nameBuilder.append(";");
                    nameBuilder.append(bundleName);
                }
                // The destination pair is re-checked for every bundle; it does not depend on
                // isEngine.
                AppConfig cfg = AppConfig.INSTANCE;
                if (cfg.isOneApp()) {
                    engineBundleNames.add(bundleName);
                } else {
                    bundleNames.add(bundleName);
                }
                BundleInfo info = new BundleInfo(bundleName, fileName, env);
                info.checkInterval = interval;
                info.lastCheckTime = 0;
                if (cfg.isOneApp()) {
                    engineBundleInfoMap.put(info.bundleName, info);
                } else {
                    bundleInfoMap.put(info.bundleName, info);
                }
            }
        } catch (JSONException e) { ErrorLogger.logError(e); }
        // The joined names are stored only when at least one bundle was accepted.
        if (nameBuilder.length() > 0) {
            String names = nameBuilder.toString().trim();
            if (AppConfig.INSTANCE.isOneApp()) {
                CacheStore.setBundleNames(context, names);
            } else {
                PrefStore.setBundleNames(context, names);
            }
        }
        AppConfig cfg = AppConfig.INSTANCE;
        String info;
        if (cfg.isOneApp()) {
            // For an asset parse in one-app tenant mode, a stored engine bundle info that is valid
            // JSON wins over the freshly parsed data.
            if (cfg.isTenantEnabled() && !isEngine) {
                info = CacheStore.getEngineBundleInfo(context);
                boolean validJson = BundleChecker.isValidJson(info);
                if (TextUtils.isEmpty(info) || !validJson) {
                    info = BundleInfo.serialize(engineBundleNames, engineBundleInfoMap);
                } else {
                    engineBundleInfoMap.clear();
                    BundleInfo.deserialize(info, engineBundleInfoMap);
                    // The names are rebuilt from the map's keys, so they follow HashMap iteration
                    // order rather than the order in the file.
                    engineBundleNames = new ArrayList<>(engineBundleInfoMap.keySet());
                    nameBuilder = new StringBuilder();
                    for (String n : engineBundleNames) {
                        if (nameBuilder.length() <= 0) {
                            nameBuilder.append(n);
                        } else {
                            nameBuilder.append(";");
                            nameBuilder.append(n);
                        }
                    }
                    if (nameBuilder.length() > 0) {
                        CacheStore.setBundleNames(context, nameBuilder.toString().trim());
                    }
                }
            } else {
                info = BundleInfo.serialize(engineBundleNames, engineBundleInfoMap);
            }
            CacheStore.setBundleInfo(context, info);
            CacheStore.setEngineVersion(context, engineVersion);
        } else {
            info = BundleInfo.serialize(bundleNames, bundleInfoMap);
            PrefStore.setBundleInfo(context, info);
            PrefStore.setEngineVersion(context, engineVersion);
        }
        return info;
    }

    /**
     * Picks the serialized bundle info and the asset root to hand to Ajx, then registers a
     * listener through changeBaseAjx. For an engine load it prefers engineBundleInfo.json unless
     * forceReload is set or that file is empty, but it always runs loadBundleInfo(context, true),
     * which appends to the lists and persists as a side effect. For a non-engine load it re-parses
     * the assets when isAjxChanged is true, and uses ensureEngineInfo otherwise.
     */
    public final void loadBundles(boolean isEngine, LoadStateCallback callback, boolean isAjxChanged) {
        String base;
        String assetDir;
        if (isEngine) {
            base = BundleChecker.readFileText(getEngineDirPath() + "/engineBundleInfo.json");
            String fallback = loadBundleInfo(context, true);
            assetDir = AjxBundleManager.getInstance().getEngineDirPath();
            if (forceReload) {
                base = fallback;
            } else if (TextUtils.isEmpty(base)) {
                base = fallback;
            } else {
                CacheStore.setBundleInfo(context, base);
                BundleInfo.deserialize(base, engineBundleInfoMap);
            }
        } else {
            assetDir = overrideAssetDir != null ? overrideAssetDir : "ajx_file_base";
            if (isAjxChanged) {
                base = loadBundleInfo(context, false);
            } else {
                base = ensureEngineInfo();
            }
        }
        final String assetDirFinal = assetDir;
        final String baseToUse = base;
        final String bundleDirPath = getBundleRootPath();
        // An engine load stops here, before any listener is registered, when the engine directory
        // is missing.
        if (isEngine && !BundleChecker.hasEngineDir(AjxBundleManager.getInstance().getEngineDirPath())) {
            return;
        }
        // With no bundle info there is nothing to hand to Ajx, so no listener is registered and
        // callback is never called.
        if (TextUtils.isEmpty(baseToUse)) {
            return;
        }
        Ajx.getInstance().changeBaseAjx(new Ajx.OnBaseAjxChangeListener() {
            // Built lazily on the first getBaseAjx call and reused after that; the file init mode
            // is set globally at the same moment.
            public AjxFileInfo baseAjxInfo;
            @Override
            public AjxFileInfo getBaseAjx() {
                if (baseAjxInfo == null) {
                    baseAjxInfo = new AjxFileInfo(assetDirFinal, bundleDirPath, baseToUse);
                    AjxFileInfo.initMode = AjxFileInfo.FILE_INIT_MODE;
                }
                return baseAjxInfo;
            }
            @Override
            public void onAjxChanged() {
                if (isEngine) {
                    String constApp = new String(AjxFileInfo.getFileDataByPath(
                        "path://ajx_bundle_driver_resource/saas/const/const_app.json"));
                    applyOneAppConfig(constApp, "onAjxChanged");
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("changeAjxInfo", isAjxChanged);
                ServiceLocator.getService(BundleEventService.class)
                    .sendEvent(AppConfig.INSTANCE.getAppTag(), "onAjxChanged", bundle);
                onStartDone(isEngine, callback, isAjxChanged);
            }
        });
    }

    // ========== 引擎信息确保方法 ==========

    public String ensureEngineInfo() {
        String result;
        if (AppConfig.INSTANCE.isOneApp()) {
            if (checkEngineVersionChanged()) {
                initialized = true;
                clearCpDiffTmpDir();
                CacheStore.setEngineName(context, "");
                CacheStore.setEngineInfo(context, "");
                restoreBundleState();
                mergeEngineName(context);
            }
            result = CacheStore.getBundleInfo(context);
            if (TextUtils.isEmpty(result)) {
                initEngineBundles();
                result = CacheStore.getBundleInfo(context);
            }
        } else {
            if (checkEngineVersionChanged()) {
                initialized = true;
                clearDownloadDir();
                PrefStore.setEngineName(context, "");
                PrefStore.setEngineInfo(context, "");
                loadStateFromSp();
                mergeBundleName(context);
            }
            // && binds tighter than ||, so this is isPending() || (override set && isReady()).
            if (EngineState.isPending() || overrideAssetDir != null && EngineState.isReady()) {
                resetAll();
            }
            result = PrefStore.getBundleInfo(context);
            if (TextUtils.isEmpty(result)) {
                initFromSpFallback();
                result = PrefStore.getBundleInfo(context);
            }
        }
        return result;
    }

    /**
     * Appends the ";"-separated names stored in CacheStore to engineBundleNames (so "a;;b" adds a
     * and b), then deserializes the stored info into the map. Returns true only when both the
     * names and the map end up non-empty.
     */
    public final boolean restoreBundleState() {
        String names = CacheStore.getBundleNames(context);
        if (TextUtils.isEmpty(names)) return false;
        String[] nameArray = names.split(";");
        if (nameArray.length <= 0) return false;
        for (String n : nameArray) {
            if (!TextUtils.isEmpty(n)) engineBundleNames.add(n);
        }
        if (engineBundleNames.isEmpty()) return false;
        String info = CacheStore.getBundleInfo(context);
        if (TextUtils.isEmpty(info)) return false;
        BundleInfo.deserialize(info, engineBundleInfoMap);
        return engineBundleInfoMap.size() > 0;
    }

    /**
     * Same restore as restoreBundleState, picking CacheStore and the engine pair in one-app mode,
     * or PrefStore and the other pair otherwise; entries are appended to what the lists already
     * hold.
     */
    public final boolean loadStateFromSp() {
        if (AppConfig.INSTANCE.isOneApp()) {
            String names = CacheStore.getBundleNames(context);
            if (TextUtils.isEmpty(names)) return false;
            String[] nameArray = names.split(";");
            if (nameArray.length <= 0) return false;
            for (String n : nameArray) {
                if (!TextUtils.isEmpty(n)) engineBundleNames.add(n);
            }
            if (engineBundleNames.isEmpty()) return false;
            String info = CacheStore.getBundleInfo(context);
            if (TextUtils.isEmpty(info)) return false;
            BundleInfo.deserialize(info, engineBundleInfoMap);
            return engineBundleInfoMap.size() > 0;
        } else {
            String names = PrefStore.getBundleNames(context);
            if (TextUtils.isEmpty(names)) return false;
            String[] nameArray = names.split(";");
            if (nameArray.length <= 0) return false;
            for (String n : nameArray) {
                if (!TextUtils.isEmpty(n)) bundleNames.add(n);
            }
            if (bundleNames.isEmpty()) return false;
            String info = PrefStore.getBundleInfo(context);
            if (TextUtils.isEmpty(info)) return false;
            BundleInfo.deserialize(info, bundleInfoMap);
            return bundleInfoMap.size() > 0;
        }
    }

    /**
     * Restores the persisted state; when nothing usable is found, it empties the bundle dir and
     * the stored names, info and engine keys, then re-parses bundle_info.json (from the engine dir
     * in one-app mode). In one-app mode the files of the listed bundles are then removed.
     */
    public final void initFromSpFallback() {
        initialized = true;
        if (!loadStateFromSp()) {
            clearBundleDir();
            PrefStore.setBundleNames(context, "");
            PrefStore.setBundleInfo(context, "");
            PrefStore.setEngineName(context, "");
            PrefStore.setEngineInfo(context, "");
            loadBundleInfo(context, AppConfig.INSTANCE.isOneApp());
        }
        if (AppConfig.INSTANCE.isOneApp()) refreshBundleFiles();
    }

    /**
     * One-app initialization: restores from CacheStore, or else wipes the stored keys and
     * re-parses, reading from the engine dir only when flag 9 equals 1. In both cases
     * refreshEngineFiles then runs on the engine pair.
     */
    public final void initEngineBundles() {
        initialized = true;
        if (!restoreBundleState()) {
            clearBundleDir();
            CacheStore.setBundleNames(context, "");
            CacheStore.setBundleInfo(context, "");
            CacheStore.setEngineName(context, "");
            CacheStore.setEngineInfo(context, "");
            int flag = CacheStore.getIntFlag(9, context);
            boolean needEngine = flag == 1;
            loadBundleInfo(context, AppConfig.INSTANCE.isOneApp() && needEngine);
        }
        refreshEngineFiles();
    }

    // ========== 版本检测方法 ==========

    public final boolean checkEngineVersionChanged() {
        try {
            int cacheVersion = PrefStore.getEngineVersionCode(context);
            String cacheName = PrefStore.getEngineVersionName(context);
            // The cached code is copied into flag 2 before the comparison, so it is recorded even
            // when nothing changed.
            CacheStore.setIntFlag(2, context, cacheVersion);
            int currentCode = PrefStore.getAppVersionCode();
            String currentName = PrefStore.getAppVersionName();
            if (cacheVersion == currentCode) return !cacheName.equals(currentName);
            return true;
        } catch (ClassCastException e) {
            String oldVer = PrefStore.getEngineVersionString(context);
            if (oldVer.contains(".")) {
                String[] parts = oldVer.split("\\.");
                oldVer = parts.length == 4 ? parts[0] + parts[1] + parts[2] : "0";
            }
            int ver = Integer.parseInt(oldVer);
            CacheStore.setIntFlag(3, context, ver);
            int currentCode = EngineVersionProvider.getVersionCode();
            if (ver == currentCode) return false;
            PrefStore.setEngineVersionCode(context, currentCode);
            PrefStore.setEngineVersionName(context, EngineVersionProvider.getVersionName());
            return true;
        }
    }

    // ========== 清理方法 ==========

    public final void resetBundleState(String bundleName) {
        BundleInfo info = bundleInfoMap.get(bundleName);
        if (info != null) info.reset();
    }

    public final void resetEngineBundleState(String bundleName) {
        BundleInfo info = engineBundleInfoMap.get(bundleName);
        if (info != null) info.reset();
    }

    /**
     * Clears the engine pair regardless of mode. Each AJX3 or web-view page still on the stack
     * gets an OK result and is finished, so no page keeps using bundles that are about to be
     * reloaded.
     */
    public final void resetEngineLists() {
        engineBundleNames.clear();
        engineBundleInfoMap.clear();
        List<PageRecord> pages = PageStack.getPages();
        if (pages == null || pages.isEmpty()) return;
        for (int i = 0; i < pages.size(); i++) {
            PageInstance page = PageStack.getPage(i);
            PageType pageType = page.getPageType();
            if (pageType == PageType.AJX3_PAGE || pageType == PageType.WEB_VIEW_PAGE) {
                page.onResult(PageContract.ResultCode.OK, null);
                page.finish();
            }
        }
    }

    /**
     * Clears both lists together so their indexes stay aligned.
     */
    public void clearLists() {
        pendingEffectNames.clear();
        pendingEffectPatches.clear();
    }

    // 逐个追加待生效的资源，失败时回退对应补丁
    public void applyPendingEffects() {
        // The size is read from the field on every pass, so the loop covers exactly the entries
        // present when it runs.
        List<String> names = this.pendingEffectNames;
        if (names != null && !names.isEmpty()) {
            for (int i = 0; i < this.pendingEffectNames.size(); i++) {
                Parcel parcel = AjxFileInfo.addPatchList(this.pendingEffectNames.get(i));
                parcel.reset();
                Logger.log("ajx_effect",
                    new StringBuilder()
                        .append("\u70ed\u751f\u6548\u8d44\u6e90\u8ffd\u52a0\u6267\u884c\u72b6\u6001: ")
                        .append(parcel.readBoolean() ? "\u6210\u529f" : "\u5931\u8d25").toString());
                // When appending a resource fails, only the patches at the same index are
                // reverted, using the one-app revert in one-app mode. The log above read the
                // answer, so the Parcel is rewound again.
                parcel.reset();
                if (!parcel.readBoolean()) {
                    List<List<AjxBundle>> patches = this.pendingEffectPatches;
                    if (patches != null && !patches.isEmpty() && this.pendingEffectPatches.get(i) != null
                        && !this.pendingEffectPatches.get(i).isEmpty()) {
                        for (AjxBundle p : this.pendingEffectPatches.get(i)) {
                            if (AppConfig.INSTANCE.isOneApp()) {
                                p.revertOneApp();
                                continue;
                            }
                            p.revert();
                        }
                    }
                }
            }
            // Both lists are cleared after every entry is handled, whether each one succeeded or
            // failed; nothing happens when there are no names.
            clearLists();
        }
    }

    /**
     * Removes the files of the listed bundles, empties the download and bundle directories, and
     * then re-parses the asset bundle_info.json into the lists.
     */
    public final void resetAll() {
        refreshBundleFiles();
        clearDownloadDir();
        clearBundleDir();
        loadBundleInfo(context, false);
    }

    /**
     * Deletes the children and keeps the directory itself; a missing directory lists as null and
     * is skipped.
     */
    public final void clearDownloadDir() {
        File[] files = diffTmpDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) {
                FileDeleter.deleteFile(f);
            } else if (f.isDirectory()) {
                FileUtil.deleteFolder(f);
            }
        }
    }

    /**
     * Also empties the temporary directory of the current mode, so files left by an unfinished
     * download are not reused.
     */
    public final void clearBundleDir() {
        File[] files = bundleRootDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    FileDeleter.deleteFile(f);
                } else if (f.isDirectory()) {
                    FileUtil.deleteFolder(f);
                }
            }
        }
        if (AppConfig.INSTANCE.isOneApp()) {
            clearCpDiffTmpDir();
        } else {
            clearDownloadDir();
        }
    }

    /**
     * Cancels engineLoader and the running download task, drops the task, and persists the current
     * state so that recorded patches survive.
     */
    public void cancelAndReset() {
        engineLoader.cancelAll();
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel();
            downloadTask = null;
        }
        saveBundleToSp();
    }

    /**
     * Unlike cancelLoadingWeb, this clears bundleLoader's restored flag and stops it; the download
     * task is cancelled but its reference is kept.
     */
    public void cancelLoading() {
        Analytics.reportError(13, 0, "web ajx loading cancel", true, traceId);
        applyListener = null;
        bundleLoader.setRestored(false);
        bundleLoader.stopAll();
        if (downloadTask != null && !downloadTask.isCancelled()) downloadTask.cancel();
    }

    public void cancelLoadingWeb() {
        Analytics.reportError(13, 0, "web ajx loading cancel", true, traceId);
        applyListener = null;
        engineLoader.cancelAll();
        if (downloadTask != null && !downloadTask.isCancelled()) downloadTask.cancel();
    }

    /**
     * Source 6 with a null result tells the listener that no update result exists.
     */
    public void notifyNoResult() {
        if (resultListener != null) resultListener.onResult(null, 6);
    }

    /**
     * Lets bundleLoader dispatch the work it holds as waiting, cancels and drops the download
     * task, then persists the engine pair.
     */
    public void cancelAndClear() {
        bundleLoader.dispatchWaiting();
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel();
            downloadTask = null;
        }
        saveEngineBundleToSp();
    }

    /**
     * Empties the engine directory, the bundle directory and the one-app temporary directory,
     * while keeping the directories themselves.
     */
    public final void clearAllBundleFiles() {
        File engineDir = new File(getEngineDirPath());
        File[] engineFiles = engineDir.listFiles();
        if (engineFiles != null) {
            for (File f : engineFiles) {
                if (f.isFile()) {
                    FileDeleter.deleteFile(f);
                } else if (f.isDirectory()) {
                    FileUtil.deleteFolder(f);
                }
            }
        }
        File bundleDir = new File(getBundleDirPath());
        File[] bundleFiles = bundleDir.listFiles();
        if (bundleFiles != null) {
            for (File f : bundleFiles) {
                if (f.isFile()) {
                    FileDeleter.deleteFile(f);
                } else if (f.isDirectory()) {
                    FileUtil.deleteFolder(f);
                }
            }
        }
        clearCpDiffTmpDir();
    }

    public final void clearCpDiffTmpDir() {
        File[] files = cpDiffTmpDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) {
                FileDeleter.deleteFile(f);
            } else if (f.isDirectory()) {
                FileUtil.deleteFolder(f);
            }
        }
    }

    // ========== 检查和请求方法 ==========

    public boolean isUpdateDue(String bundleName) {
        boolean oneApp = AppConfig.INSTANCE.isOneApp();
        boolean hasName = oneApp ? engineBundleNames.contains(bundleName) : bundleNames.contains(bundleName);
        if (!hasName) return false;
        BundleInfo info = oneApp ? engineBundleInfoMap.get(bundleName) : bundleInfoMap.get(bundleName);
        if (info != null) {
            long interval = info.checkInterval;
            // 负值表示不检查，正值表示检查间隔（秒）
            if (interval != 0
                && (interval <= 0 || System.currentTimeMillis() - info.lastCheckTime < info.checkInterval * 1000L)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the update check for the current bundles and hands the response to
     * handleCheckUpdateResponse. Lazy initialization follows the "isOneApp" value of the local
     * config. A check with publishId "2" within intervalMs of the last fetch only restores a
     * cached diff, if any, instead of sending a request. Nothing is sent while a request is being
     * built or engineLoader is hot updating.
     */
    public void checkBundleUpdate(String publishId) {
        if (!initialized) {
            if (Boolean.parseBoolean(AppConfig.INSTANCE.getLocalConfig().getConfig().getValue("isOneApp"))) {
                initEngineBundles();
            } else {
                initFromSpFallback();
            }
        }
        // Example: with intervalMs 60000 and a fetch 20 s earlier, a "2" check is throttled here,
        // while any other publishId goes on.
        if (System.currentTimeMillis() - lastFetchTime < FeatureFlags.getCheckConfig().intervalMs &&
            TextUtils.equals("2", publishId)) {
            if (!engineLoader.isHotUpdating() && !requestInFlight
                && !TextUtils.isEmpty(PrefStore.getBaseDiffCache(context))) {
                engineLoader.restoreState();
            }
            return;
        }
        if (requestInFlight || engineLoader.isHotUpdating()) return;
        traceId = Analytics.generateTraceId();
        requestInFlight = true;
        // The time is recorded before the request is built, so even a check that is stopped by
        // empty packages below counts for the throttle.
        lastFetchTime = System.currentTimeMillis();
        IMultiCloudService multiCloudService = ServiceLocator.getService(IMultiCloudService.class);
        ApiRequestConfig config = multiCloudService.getApiRequestConfigByKey("PATCH_UPDATE");
        String url = config.getDomain() + config.getPath();
        String host = config.getHost();
        JSONObject requestJson = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            fillPackagesInfo(body);
            if (AppConfig.INSTANCE.getForceOneAppFlag() != null) {
                body.put("forceOneApp", "1");
            }
            JSONObject packages = body.optJSONObject("packages");
            // No package versions means there is nothing to compare, so state "1" is posted
            // (delivered 10 s later) and no request is sent.
            if (packages == null || packages == JSONObject.NULL || "{}".equals(packages.toString())) {
                requestInFlight = false;
                postDownloadState("1");
                return;
            }
            requestInFlight = false;
            requestJson.put("url", url);
            requestJson.put("method", "post");
            // The signing block names the request fields to be signed: _yy_eid, _yy_ts and
            // channel.
            JSONObject aosSign = new JSONObject();
            JSONArray signArr = new JSONArray();
            signArr.put("_yy_eid");
            signArr.put("_yy_ts");
            signArr.put("channel");
            aosSign.put("sign", signArr);
            requestJson.put("aosSign", aosSign);
            requestJson.put("body", body);
            // The Host header is added only when the config supplies a host, for a domain that
            // differs from the virtual host.
            if (!TextUtils.isEmpty(host)) {
                JSONObject headers = new JSONObject();
                headers.put("Host", host);
                requestJson.put("headers", headers);
            }
        } catch (JSONException e) {}
        INetworkService fetcher = ServiceLocator.getService(INetworkService.class);
        fetcher.fetch(requestJson.toString(), result -> handleCheckUpdateResponse(publishId, result));
    }

    /**
     * Non-200 responses and any parsing error post state "1". Rollback info with a non-empty
     * bundles array goes to handleRollbackInfo, and the normal update is then skipped. Otherwise
     * the data reaches engineLoader only when its publish order id differs from the cached one.
     */
    private void handleCheckUpdateResponse(String publishId, Result result) {
        if (result.getStatusCode() == 200) {
            try {
                JSONObject responseJson = new JSONObject(result.getResponse());
                String data = responseJson.optString("data");
                if (!TextUtils.isEmpty(data)) {
                    JSONObject dataJson = new JSONObject(data);
                    boolean rollbackApplied = false;
                    if (dataJson.has("rollbackInfo")) {
                        String rollbackInfo = dataJson.getString("rollbackInfo");
                        // A JSON null read through getString arrives as the text "null", so that
                        // text counts as absent.
                        if (!TextUtils.isEmpty(rollbackInfo) && !"null".equals(rollbackInfo)) {
                            JSONObject rollbackObj = dataJson.getJSONObject("rollbackInfo");
                            JSONArray bundles = rollbackObj.optJSONArray("bundles");
                            if (bundles != null && bundles.length() > 0) {
                                rollbackApplied = true;
                                String rollbackInfoStr = dataJson.getString("rollbackInfo");
                                String groups = dataJson.getString("groups");
                                handleRollbackInfo(rollbackInfoStr, groups);
                            }
                        }
                    }
                    if (!rollbackApplied && !isPublishIdUnchanged(dataJson)) {
                        engineLoader.handleResponse(data, false);
                        JSONObject stats = Analytics.buildReportObject(data, true, false);
                        Analytics.report(16, 0, "check update for bundle update", false, traceId, stats);
                        reportPublishOrder(data, publishId);
                    }
                }
            } catch (Exception e) {
                postDownloadState("1");
            }
        } else {
            postDownloadState("1");
            Analytics.reportError(11, -1, "check update error ", false, traceId);
        }
    }

    /**
     * Runs only when the publish id check flag is on; it logs the new publish order id together
     * with the request mode, and a missing or "null" id is not logged.
     */
    public final void reportPublishOrder(String data, String publishId) {
        if (!FeatureFlags.isPublishIdCheckEnabled()) return;
        try {
            JSONObject json = new JSONObject(data);
            String newId = json.optString("publishOrderId");
            if (TextUtils.isEmpty(newId) || "null".equals(newId)) return;
            JSONObject stats = new JSONObject();
            stats.put("publishOrderId", newId);
            stats.put("requestMode", publishId);
            Analytics.logEvent("ajx_publish", "config_touch", stats);
        } catch (Exception e) { ErrorLogger.logError(e); }
    }

    /**
     * Sends the patch request for the one-app engine pair and opens the native download page with
     * the JS callback. It returns early when bundleLoader is already restored. A cached base diff
     * is restored before the request, and fillRequestBody decides whether the page only loads
     * (mode 2) or also downloads (mode 0).
     */
    public void requestPatchUpdate(JsFunctionCallback callback) {
        cancelLoadingWeb();
        if (!initialized) initEngineBundles();
        if (bundleLoader.isRestored()) return;
        if (!TextUtils.isEmpty(CacheStore.getBaseDiffCache(context))) {
            bundleLoader.restoreFromCache();
        }
        traceId = Analytics.generateTraceId();
        IMultiCloudService multiCloudService = ServiceLocator.getService(IMultiCloudService.class);
        ApiRequestConfig config = multiCloudService.getApiRequestConfigByKey("PATCH_UPDATE");
        String url = config.getDomain() + config.getPath();
        String host = config.getHost();
        JSONObject requestWrapper = new JSONObject();
        JSONObject body = new JSONObject();
        // false means the local engine is usable. The download page then opens in mode 2 and
        // no request is sent. Otherwise it opens in mode 0 and the request goes out.
        if (!fillRequestBody(body)) {
            // State 7 is set to 1 to record that the local engine was usable and that no request
            // was sent.
            CacheStore.setState(7, context, 1);
            Map<String, Object> params = new HashMap<>();
            params.put("call_back_info", callback);
            params.put("only_load_no_down", 2);
            params.put("down_files_total", 0);
            IPagesService pageGateway = ServiceLocator.getService(IPagesService.class);
            pageGateway.startPage(NativeDownLoadPage.class, params);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("call_back_info", callback);
        params.put("only_load_no_down", 0);
        params.put("down_files_total", 0);
        IPagesService pageGateway = ServiceLocator.getService(IPagesService.class);
        pageGateway.startPage(NativeDownLoadPage.class, params);
        try {
            requestWrapper.put("url", url);
            requestWrapper.put("method", "post");
            requestWrapper.put("body", body);
            JSONObject aosSign = new JSONObject();
            JSONArray signArr = new JSONArray();
            signArr.put("_yy_eid");
            signArr.put("_yy_ts");
            signArr.put("channel");
            aosSign.put("sign", signArr);
            requestWrapper.put("aosSign", aosSign);
            if (!TextUtils.isEmpty(host)) {
                JSONObject headers = new JSONObject();
                headers.put("Host", host);
                requestWrapper.put("headers", headers);
            }
        } catch (JSONException e) {}
        INetworkService fetcher = ServiceLocator.getService(INetworkService.class);
        fetcher.fetch(requestWrapper.toString(), result -> postAjxUpdateResult(result));
    }

    /**
     * Moves response parsing onto the shared ThreadPool instead of running it on the network
     * callback's thread.
     */
    private void postAjxUpdateResult(final Result result) {
        ThreadPool.getInstance().execute(() -> handleAjxUpdateResponse(result));
    }

    /**
     * Needs setResultListener to have been called, since resultListener is used without a null
     * check. Code 0 in one-app mode checks the engine dir: valid gives state 4 = 1, clears the
     * engine pair and reports source 2; invalid gives state 5 = -1 and source 3. A positive code
     * reports progress with source 4, a negative code only reports to Analytics, and a non-200
     * status gives state 6 = -1 and source 3.
     */
    private void handleAjxUpdateResponse(Result result) {
        if (result.getStatusCode() == 200) {
            try {
                JSONObject responseJson = new JSONObject(result.getResponse());
                String data = responseJson.optString("data");
                final ResponseResult respResult = new ResponseResult();
                respResult.code = bundleLoader.handleServerResponse(data, false, respResult);
                final int code = respResult.code;
                if (AppConfig.INSTANCE.isOneApp() && code == 0) {
                    boolean valid = BundleChecker.hasEngineDir(getEngineDirPath())
                        && BundleChecker.isEngineValid(getEngineDirPath());
                    if (valid) {
                        CacheStore.setState(4, context, 1);
                        // The engine pair is emptied because the next load rebuilds it from the
                        // newly installed engine dir.
                        engineBundleInfoMap.clear();
                        engineBundleNames.clear();
                        resultListener.onResult(respResult, 2);
                    } else {
                        CacheStore.setState(5, context, -1);
                        resultListener.onResult(respResult, 3);
                    }
                } else if (code > 0) {
                    long[] progress = bundleLoader.getProgress();
                    respResult.downloadedSize = progress[0];
                    respResult.totalSize = progress[1];
                    resultListener.onResult(respResult, 4);
                }
                JSONObject stats = Analytics.buildReportObject(data, true, false);
                Analytics.report(16, 0, "check update for bundle update", false, traceId, stats);
            } catch (Exception e) { ErrorLogger.logError(e); }
        } else {
            CacheStore.setState(6, context, -1);
            resultListener.onResult(new ResponseResult(0, 0L), 3);
            Analytics.reportError(11, -1, "check update error ", false, traceId);
        }
    }

    /**
     * When bundleLoader already holds ready bundles, the caller gets null and the install is
     * dispatched without a request. Otherwise a request is sent; its result from fillRequestBody
     * is ignored, so the request goes out even with empty packages.
     */
    public void fetchUpdate(CheckResultListener callback) {
        if (bundleLoader.readyBundles.isEmpty()) {
            traceId = Analytics.generateTraceId();
            IMultiCloudService multiCloudService = ServiceLocator.getService(IMultiCloudService.class);
            ApiRequestConfig config = multiCloudService.getApiRequestConfigByKey("PATCH_UPDATE");
            String url = config.getDomain() + config.getPath();
            String host = config.getHost();
            JSONObject requestWrapper = new JSONObject();
            JSONObject body = new JSONObject();
            fillRequestBody(body);
            try {
                requestWrapper.put("url", url);
                requestWrapper.put("method", "post");
                requestWrapper.put("body", body);
                JSONObject aosSign = new JSONObject();
                JSONArray signArr = new JSONArray();
                signArr.put("_yy_eid");
                signArr.put("_yy_ts");
                signArr.put("channel");
                aosSign.put("sign", signArr);
                requestWrapper.put("aosSign", aosSign);
                if (!TextUtils.isEmpty(host)) {
                    JSONObject headers = new JSONObject();
                    headers.put("Host", host);
                    requestWrapper.put("headers", headers);
                }
            } catch (JSONException e) {}
            INetworkService fetcher = ServiceLocator.getService(INetworkService.class);
            fetcher.fetch(requestWrapper.toString(), result -> dispatchUpdateResult(callback, result));
        } else {
            callback.onCheckResult(null);
            bundleLoader.dispatchInstall();
        }
    }

    /**
     * Parsing runs on the ThreadPool; the callback is therefore invoked from a pool thread.
     */
    private void dispatchUpdateResult(CheckResultListener callback, Result result) {
        ThreadPool.getInstance().execute(() -> handleBundleUpdateResponse(result, callback));
    }

    /**
     * A non-200 status gives the callback an empty ResponseResult(0, 0); a parsing exception is
     * only logged, and the callback is then not called.
     */
    private void handleBundleUpdateResponse(Result result, CheckResultListener callback) {
        if (result.getStatusCode() == 200) {
            try {
                JSONObject responseJson = new JSONObject(result.getResponse());
                String data = responseJson.optString("data");
                ResponseResult respResult = new ResponseResult();
                respResult.code = bundleLoader.handleServerResponse(data, false, respResult);
                long[] progress = bundleLoader.getProgress();
                respResult.downloadedSize = progress[0];
                respResult.totalSize = progress[1];
                callback.onCheckResult(respResult);
                JSONObject stats = Analytics.buildReportObject(data, true, false);
                Analytics.report(16, 0, "check update for bundle update", false, traceId, stats);
            } catch (Exception e) { ErrorLogger.logError(e); }
        } else {
            callback.onCheckResult(new ResponseResult(0, 0L));
            Analytics.reportError(11, -1, "check update error ", false, traceId);
        }
    }

    // ========== 补丁处理方法 ==========

    public void onPatchListUpdated(List<AjxBundle> patches) {
        if (patches == null) {
            getInstance().postDownloadState("0");
        } else if (patches.size() <= 0) {
            getInstance().postDownloadState("1");
        }
        if (patches == null || patches.size() <= 0) {
            if (applyListener != null) {
                applyListener.onFailed();
                applyListener = null;
            }
            saveBundleToSp();
            return;
        }
        StringBuilder errorBuilder = new StringBuilder();
        StringBuilder versionBuilder = new StringBuilder();
        long now = System.currentTimeMillis();
        boolean hasPatch = false;
        for (AjxBundle p : patches) {
            // Patches without a name are skipped entirely and do not count towards hasPatch.
            if (TextUtils.isEmpty(p.name)) continue;
            hasPatch = true;
            // Each reported entry pairs the bundle name with the version Ajx has loaded for it, as
            // in "name:loadedVersion;".
            errorBuilder.append(p.name).append(":").append(AjxFileInfo.getLoadedDiffAjxFileVersion(p.name)).append(";");
            versionBuilder.append(p.name).append(":").append(p.version).append(";");
            if (bundleNames.contains(p.name)) {
                BundleInfo info = bundleInfoMap.get(p.name);
                if (info != null) {
                    info.addPatch(p.patchName, p.patchPath);
                    if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                    // Stamping the current time restarts the interval checked by isUpdateDue.
                    info.lastCheckTime = now;
                } else {
                    info = new BundleInfo(p.name, "", p.env);
                    info.addPatch(p.patchName, p.patchPath);
                    if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                    else info.checkInterval = -1;
                    info.lastCheckTime = now;
                    bundleInfoMap.put(p.name, info);
                }
            } else {
                bundleNames.add(p.name);
                BundleInfo info = new BundleInfo(p.name, "", p.env);
                info.addPatch(p.patchName, p.patchPath);
                if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                else info.checkInterval = -1;
                info.lastCheckTime = now;
                bundleInfoMap.put(p.name, info);
            }
        }
        if (errorBuilder.length() > 0) {
            Analytics.reportError(10, 0, errorBuilder.toString(), applyListener != null, traceId);
        }
        if (applyListener != null) {
            if (hasPatch) applyListener.onSuccess();
            else applyListener.onFailed();
            applyListener = null;
        }
        saveBundleToSp();
        // Stored so that a later response with the same publish order id is recognized by
        // isSamePublishId.
        cachedPublishId = engineLoader.lastPublishOrderId;
        downloadVersion = versionBuilder.toString();
        AjxBundleManager.getInstance().postDownloadState("2");
    }

    /**
     * Engine-pair counterpart of onPatchListUpdated; download states are posted only when type is
     * "2". Only patches that BundleChecker accepts as diff patches are added as patches, and in
     * one-app mode a type 2 patch sets effectDir to its patch name, which getBundleDir then
     * returns. The engine bundle info is persisted to CacheStore in tenant mode, or otherwise to
     * engineBundleInfo.json when the last named patch has type 1.
     */
    public void onDiffListReady(List<AjxBundle> patches, String type) {
        if (TextUtils.equals("2", type)) {
            if (patches == null) {
                AjxBundleManager.getInstance().postDownloadState("0");
            } else if (patches.size() <= 0) {
                AjxBundleManager.getInstance().postDownloadState("1");
            }
        }
        if (patches == null || patches.size() <= 0) {
            if (applyListener != null) {
                applyListener.onFailed();
                applyListener = null;
            }
            saveEngineBundleToSp();
            return;
        }
        StringBuilder errorBuilder = new StringBuilder();
        StringBuilder versionBuilder = new StringBuilder();
        long now = System.currentTimeMillis();
        boolean hasPatch = false;
        boolean isEngine = false;
        for (AjxBundle p : patches) {
            if (TextUtils.isEmpty(p.name)) continue;
            hasPatch = true;
            // Overwritten on each pass, so only the type of the last named patch decides isEngine.
            isEngine = (1 == p.type);
            errorBuilder.append(p.name).append(":").append(AjxFileInfo.getLoadedDiffAjxFileVersion(p.name)).append(";");
            versionBuilder.append(p.name).append(":").append(p.version).append(";");
            if (engineBundleNames.contains(p.name)) {
                BundleInfo info = engineBundleInfoMap.get(p.name);
                if (info != null) {
                    if (BundleChecker.isDiffPatch(p)) info.addPatch(p.patchName, p.patchPath);
                    if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                    if (AppConfig.INSTANCE.isOneApp() && p.type == 2) info.effectDir = p.patchName;
                    info.lastCheckTime = now;
                } else {
                    info = new BundleInfo(p.name, "", p.env);
                    if (BundleChecker.isDiffPatch(p)) info.addPatch(p.patchName, p.patchPath);
                    if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                    else info.checkInterval = -1;
                    if (AppConfig.INSTANCE.isOneApp() && p.type == 2) info.effectDir = p.patchName;
                    info.lastCheckTime = now;
                    engineBundleInfoMap.put(p.name, info);
                }
            } else {
                engineBundleNames.add(p.name);
                // A new entry gets its effectDir in the constructor, unlike an existing entry,
                // which is updated in place above.
                String effectDir = AppConfig.INSTANCE.isOneApp() && p.type == 2 ? p.patchName : "";
                BundleInfo info = new BundleInfo(p.name, effectDir, p.env);
                if (BundleChecker.isDiffPatch(p)) info.addPatch(p.patchName, p.patchPath);
                if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                else info.checkInterval = -1;
                info.lastCheckTime = now;
                engineBundleInfoMap.put(p.name, info);
            }
        }
        if (errorBuilder.length() > 0) {
            Analytics.reportError(10, 0, errorBuilder.toString(), applyListener != null, traceId);
        }
        if (applyListener != null) {
            if (hasPatch) applyListener.onSuccess();
            else applyListener.onFailed();
            applyListener = null;
        }
        saveEngineBundleToSp();
        if (!patches.isEmpty()) {
            // In tenant mode info goes to CacheStore in all cases; otherwise it is written to
            // engineBundleInfo.json only when isEngine is true.
            saveEngineBundleInfo(AppConfig.INSTANCE.isTenantEnabled(), isEngine);
        }
        if (TextUtils.equals("2", type)) {
            downloadVersion = versionBuilder.toString();
            AjxBundleManager.getInstance().postDownloadState("2");
        }
    }

    /**
     * Expects a non-null list. Each named patch has its bundle state reset; patches flagged
     * alreadyLoaded, such as the current patch re-submitted by handleRollbackInfo, are reset but
     * not recorded again. After persisting, the rollback info is passed on, or kept pending until
     * a callback registers.
     */
    public void onPatchDownloaded(List<AjxBundle> patches) {
        StringBuilder errorBuilder = new StringBuilder();
        StringBuilder versionBuilder = new StringBuilder();
        long now = System.currentTimeMillis();
        for (AjxBundle p : patches) {
            if (TextUtils.isEmpty(p.name)) continue;
            errorBuilder.append(p.name).append(":").append(AjxFileInfo.getLoadedDiffAjxFileVersion(p.name)).append(";");
            versionBuilder.append(p.name).append(":").append(p.version).append(";");
            resetBundleState(p.name);
            if (p.alreadyLoaded) continue;
            if (bundleNames.contains(p.name)) {
                BundleInfo info = bundleInfoMap.get(p.name);
                if (info != null) {
                    info.addPatch(p.patchName, p.patchPath);
                    if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                    info.lastCheckTime = now;
                } else {
                    info = new BundleInfo(p.name, "", p.env);
                    info.addPatch(p.patchName, p.patchPath);
                    if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                    else info.checkInterval = -1;
                    info.lastCheckTime = now;
                    bundleInfoMap.put(p.name, info);
                }
            } else {
                bundleNames.add(p.name);
                BundleInfo info = new BundleInfo(p.name, "", p.env);
                info.addPatch(p.patchName, p.patchPath);
                if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                else info.checkInterval = -1;
                info.lastCheckTime = now;
                bundleInfoMap.put(p.name, info);
            }
        }
        if (errorBuilder.length() > 0) {
            Analytics.reportError(10, 0, errorBuilder.toString(), applyListener != null, traceId);
        }
        saveBundleToSp();
        notifyRollBack(pendingInfoJson);
    }

    /**
     * Engine-pair counterpart of onPatchDownloaded; it returns at once on a null or empty list.
     * The engine bundle info is saved with writeFile true, so outside tenant mode
     * engineBundleInfo.json is rewritten.
     */
    public void onDownloadedPatches(List<AjxBundle> patches) {
        if (patches == null || patches.size() <= 0) return;
        StringBuilder errorBuilder = new StringBuilder();
        StringBuilder versionBuilder = new StringBuilder();
        long now = System.currentTimeMillis();
        for (AjxBundle p : patches) {
            if (TextUtils.isEmpty(p.name)) continue;
            errorBuilder.append(p.name).append(":").append(AjxFileInfo.getLoadedDiffAjxFileVersion(p.name)).append(";");
            versionBuilder.append(p.name).append(":").append(p.version).append(";");
            resetEngineBundleState(p.name);
            if (p.alreadyLoaded) continue;
            if (engineBundleNames.contains(p.name)) {
                BundleInfo info = engineBundleInfoMap.get(p.name);
                if (info != null) {
                    if (BundleChecker.isDiffPatch(p)) info.addPatch(p.patchName, p.patchPath);
                    if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                    if (AppConfig.INSTANCE.isOneApp() && p.type == 2) info.effectDir = p.patchName;
                    info.lastCheckTime = now;
                } else {
                    info = new BundleInfo(p.name, "", p.env);
                    if (BundleChecker.isDiffPatch(p)) info.addPatch(p.patchName, p.patchPath);
                    if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                    else info.checkInterval = -1;
                    if (AppConfig.INSTANCE.isOneApp() && p.type == 2) info.effectDir = p.patchName;
                    info.lastCheckTime = now;
                    engineBundleInfoMap.put(p.name, info);
                }
            } else {
                engineBundleNames.add(p.name);
                String effectDir = AppConfig.INSTANCE.isOneApp() && p.type == 2 ? p.patchName : "";
                BundleInfo info = new BundleInfo(p.name, effectDir, p.env);
                if (BundleChecker.isDiffPatch(p)) info.addPatch(p.patchName, p.patchPath);
                if (p.checkInterval != -10000L) info.checkInterval = p.checkInterval;
                else info.checkInterval = -1;
                info.lastCheckTime = now;
                engineBundleInfoMap.put(p.name, info);
            }
        }
        if (errorBuilder.length() > 0) {
            Analytics.reportError(10, 0, errorBuilder.toString(), applyListener != null, traceId);
        }
        saveEngineBundleToSp();
        if (!patches.isEmpty()) {
            saveEngineBundleInfo(AppConfig.INSTANCE.isTenantEnabled(), true);
        }
        notifyRollBack(pendingInfoJson);
    }

    /**
     * Ignores null patches, unnamed patches, the -10000 "no change" value and names missing from
     * the engine map.
     */
    public void updateEngineCheckInterval(AjxBundle patch) {
        if (patch == null) return;
        if (TextUtils.isEmpty(patch.name)) return;
        if (patch.checkInterval == -10000L) return;
        BundleInfo info = engineBundleInfoMap.get(patch.name);
        if (info != null) info.checkInterval = patch.checkInterval;
    }

    /**
     * Same as updateEngineCheckInterval, applied to bundleInfoMap.
     */
    public void updateCheckInterval(AjxBundle patch) {
        if (patch == null) return;
        if (TextUtils.isEmpty(patch.name)) return;
        if (patch.checkInterval == -10000L) return;
        BundleInfo info = bundleInfoMap.get(patch.name);
        if (info != null) info.checkInterval = patch.checkInterval;
    }

    // ========== 请求体构建方法 ==========

    // 本地无可用资源时写入空 packages 并返回 true，否则写入各包版本并返回 false
    public final boolean fillRequestBody(JSONObject body) {
        try {
            String version;
            if (TextUtils.isEmpty(engineVersion)) {
                version = readEngineVersion();
            } else {
                version = engineVersion;
            }
            AppConfig cfg = AppConfig.INSTANCE;
            boolean engineNeedUpdate = BundleChecker.isNeedUpdate(
                CacheStore.getTenantEngineName(context, cfg.getTenantId()));
            boolean engineEmpty = BundleChecker.isEngineDirEmpty(getEngineDirPath());
            if (!cfg.isTenantEnabled() && (engineBundleInfoMap.isEmpty() || engineBundleNames.isEmpty()
                || !BundleChecker.isEngineValid(getEngineDirPath()) || engineNeedUpdate || engineEmpty)) {
                if (engineNeedUpdate || engineEmpty) {
                    clearAllBundleFiles();
                }
                body.put("engine", version);
                body.put("packages", new JSONObject());
                body.put("tenantId", cfg.getTenantId());
                return true;
            }
            JSONObject packages = new JSONObject();
            // Builds one entry per listed bundle, for example {"a":{"current":…,"base":…}}, with
            // the versions taken from BundleInfo.
            for (String n : engineBundleNames) {
                if (TextUtils.isEmpty(n)) continue;
                BundleInfo info = engineBundleInfoMap.get(n);
                // Names without info, or whose info carries a different name, are left out of the
                // request.
                if (info == null || !n.equals(info.bundleName)) continue;
                JSONObject vj = new JSONObject();
                try {
                    vj.put("current", info.getCurrentVersion());
                    vj.put("base", info.getBaseVersion());
                    packages.put(n, vj);
                } catch (JSONException e) { ErrorLogger.logError(e); }
            }
            if (TextUtils.isEmpty(engineVersion)) {
                // Outside the empty case, an empty version is taken from CacheStore rather than
                // from readEngineVersion.
                engineVersion = CacheStore.getEngineVersion(context);
            }
            body.put("engine", engineVersion);
            body.put("packages", packages);
            body.put("tenantId", AppConfig.INSTANCE.getTenantId());
        } catch (Exception e) { ErrorLogger.logError(e); }
        return false;
    }

    /**
     * One-app mode delegates wholly to fillRequestBody. Otherwise, an empty pair sends an empty
     * packages object, which checkBundleUpdate treats as "nothing to check"; else each bundle's
     * current and base versions are added.
     */
    public final void fillPackagesInfo(JSONObject json) {
        try {
            String version;
            if (TextUtils.isEmpty(engineVersion)) {
                version = readEngineVersion();
            } else {
                version = engineVersion;
            }
            JSONObject packages = new JSONObject();
            if (AppConfig.INSTANCE.isOneApp()) {
                fillRequestBody(json);
                return;
            }
            if (bundleInfoMap.isEmpty() || bundleNames.isEmpty()) {
                json.put("engine", version);
                json.put("packages", new JSONObject());
                return;
            }
            for (String n : bundleNames) {
                if (TextUtils.isEmpty(n)) continue;
                BundleInfo info = bundleInfoMap.get(n);
                if (info == null || !n.equals(info.bundleName)) continue;
                JSONObject vj = new JSONObject();
                try {
                    vj.put("current", info.getCurrentVersion());
                    vj.put("base", info.getBaseVersion());
                    packages.put(n, vj);
                } catch (JSONException e) { ErrorLogger.logError(e); }
            }
            if (TextUtils.isEmpty(engineVersion)) engineVersion = version;
            json.put("engine", engineVersion);
            json.put("packages", packages);
            if (AppConfig.INSTANCE.isOneApp()) {
                json.put("tenantId", AppConfig.INSTANCE.getTenantId());
            }
        } catch (Exception e) { ErrorLogger.logError(e); }
    }

    /**
     * Always reads from "ajx_file_base", ignoring overrideAssetDir, and returns the "v0011"
     * default when the asset is missing, unparsable or has no engineVersion.
     */
    public final String readEngineVersion() {
        String assetPath = "ajx_file_base/bundle_info.json";
        byte[] assetData = readAssetBytes(context, assetPath);
        if (assetData == null) return "v0011";
        String version = "v0011";
        try {
            JSONObject json = new JSONObject(new String(assetData));
            if (json.has("engineVersion")) {
                version = json.getString("engineVersion");
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return version;
    }

    // ========== 结果处理方法 ==========

    public final boolean isSamePublishId(String publishOrderId) {
        if (!FeatureFlags.isSameIdCheckEnabled()) return false;
        if (TextUtils.isEmpty(publishOrderId) || "null".equals(publishOrderId)) return false;
        return publishOrderId.equals(cachedPublishId);
    }

    /**
     * Logs either a same_publishID or a diff_publishID record; only a match with cachedPublishId
     * returns true.
     */
    public final boolean isPublishIdUnchanged(JSONObject body) {
        String newId = "";
        try {
            newId = body.optString("publishOrderId");
            if (isSamePublishId(newId)) {
                try {
                    JSONObject log = new JSONObject();
                    log.put("type", "same_publishID");
                    log.put("publishId", newId);
                    Logger.log("ajxUpdate", log.toString());
                } catch (Exception e) { ErrorLogger.logError(e); }
                return true;
            }
        } catch (Exception e) { ErrorLogger.logError(e); }
        try {
            JSONObject log = new JSONObject();
            log.put("type", "diff_publishID");
            log.put("newPublishId", newId);
            log.put("cachePublishId", cachedPublishId);
            Logger.log("ajxUpdate", log.toString());
        } catch (Exception e) { ErrorLogger.logError(e); }
        return false;
    }

    /**
     * Engine path: the productId and eid written by applyOneAppConfig must be present; an empty
     * productId sets state 8 = -1 and a mismatch between eid and tenant id sets state 9 = -1, each
     * cancelling. Example: tenant "t1" with stored eid "t2" is cancelled. On success it completes,
     * sets the switch flag, updates ads and broadcasts the ad check. Both paths reset starting and
     * log a summary.
     */
    public final void onStartDone(boolean isEngine, LoadStateCallback callback, boolean isInit) {
        if (isEngine) {
            AppConfig cfg = AppConfig.INSTANCE;
            SharedPreferences prefs = cfg.getStorage();
            String productId = prefs.getString("productId", "");
            if (TextUtils.isEmpty(productId)) {
                CacheStore.setState(8, context, -1);
                callback.onCancel();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("productId", prefs.getString("productId", ""));
            ServiceLocator.getService(BundleEventService.class)
                .sendEvent(cfg.getAppTag(), "onAjxChanged2SetProductId", bundle);
            String tenantId = cfg.getTenantId();
            String eid = prefs.getString("eid", "");
            boolean eidMatch = TextUtils.equals(tenantId, eid);
            if (!eidMatch) {
                CacheStore.setState(9, context, -1);
                callback.onCancel();
            } else {
                // Passes on whether a start was flagged as in progress, and the flag is then
                // cleared at the end of this method.
                rollbackRequested = starting;
                callback.onDone();
                CacheStore.setSwitchFlag(context, true);
                AdManager.INSTANCE.updateAd(cfg.getAppId(), cfg.getAppId());
                ServiceLocator.getService(BundleEventService.class)
                    .sendEvent(cfg.getAppTag(), "onAjxChanged2checkAdUpdate", null);
            }
        } else {
            callback.onDone();
            // An initial non-engine load marks a rollback as requested and sets the switch flag.
            if (isInit) {
                rollbackRequested = true;
                CacheStore.setSwitchFlag(context, true);
            }
            AppConfig cfg = AppConfig.INSTANCE;
            AdManager.INSTANCE.updateAd(cfg.getAppId(), cfg.getAppId());
        }
        starting = false;
        JSONObject stats = new JSONObject();
        try {
            stats.put("type", isEngine);
            stats.put("switchFlag", CacheStore.getSwitchFlag(context));
            AppConfig cfg = AppConfig.INSTANCE;
            stats.put("headerid", cfg.getHeaderEid());
            stats.put("yyEid", cfg.getTenantId());
        } catch (JSONException e) { ErrorLogger.logError(e); }
        Logger.log("oneAPP", "startDone: " + stats.toString());
    }

    /**
     * Copies the listed fields from the engine's const_app.json into local storage; a missing key
     * is stored as "" because optString is used. Empty input only logs the switch flag, and a JSON
     * error is logged after any earlier writes.
     */
    public void applyOneAppConfig(String configJson, String source) {
        AppConfig cfg = AppConfig.INSTANCE;
        ILocalStorage store = cfg.getStorage();
        Logger.log("oneAPP", source + " switchFlag:" + CacheStore.getSwitchFlag(context));
        if (TextUtils.isEmpty(configJson)) return;
        try {
            JSONObject json = new JSONObject(configJson);
            String productId = json.optString("productId");
            String rsaKey = json.optString("netRSAPublicKey");
            String salt = json.optString("netSignSalt");
            String eid = json.optString("eid");
            String ename = json.optString("ename");
            String serverHost = json.optString("serverHost");
            String h5Host = json.optString("h5Host");
            String connHost = json.optString("connectionHost");
            String name = json.optString("name");
            store.putString("scheme", json.optString("schemeProtocol"));
            store.putString("productId", productId);
            store.putString("netRSAPublicKey", rsaKey);
            store.putString("netSignSalt", salt);
            store.putString("eid", eid);
            store.putString("ename", ename);
            store.putString("serverHost", serverHost);
            store.putString("h5Host", h5Host);
            store.putString("connectionHost", connHost);
            store.putString("name", name);
            Logger.log("oneAPP", "HeaderEid: " + cfg.getHeaderEid());
        } catch (JSONException e) { ErrorLogger.logError(e); }
    }

    /**
     * Runs only when the rollback flag is on, and records the info for notifyRollBack. It pairs
     * each rollback bundle with the first group's bundles through BundleResolver, and the result
     * is all or nothing. A pair without a current patch, an unknown bundle, or a new patch that is
     * not forced or has the same name as the current one cancels the whole batch. A pair without a
     * new patch re-submits the current patch flagged alreadyLoaded.
     */
    public void handleRollbackInfo(String rollbackInfoJson, String groupsJson) {
        if (!FeatureFlags.isRollbackEnabled()) return;
        try {
            pendingInfoJson = rollbackInfoJson;
            JSONObject info = new JSONObject(rollbackInfoJson);
            String groupsBundles = null;
            // Only the bundles of the first group are used; the other groups are ignored.
            if (groupsJson != null && !TextUtils.isEmpty(groupsJson) && !"null".equals(groupsJson)) {
                JSONArray groupsArray = new JSONArray(groupsJson);
                if (groupsArray.length() > 0) {
                    String first = groupsArray.getString(0);
                    if (!TextUtils.isEmpty(first)) {
                        JSONObject firstGroup = new JSONObject(first);
                        if (firstGroup.has("bundles")) {
                            groupsBundles = firstGroup.getString("bundles");
                        }
                    }
                }
            }
            List<PatchPair> pairs = BundleResolver.resolve(context, info.getString("bundles"), groupsBundles);
            if (pairs == null || pairs.isEmpty()) return;
            List<AjxBundle> patchesToApply = new ArrayList<>();
            for (PatchPair pair : pairs) {
                String bundleName = pair.bundleName;
                AjxBundle rollbackPatch = pair.currentPatch;
                if (rollbackPatch == null) {
                    patchesToApply.clear();
                    break;
                }
                // Bundles are looked up in the non-one-app map whatever the mode.
                BundleInfo bundleInfo = bundleInfoMap.get(bundleName);
                if (bundleInfo == null) {
                    patchesToApply.clear();
                    break;
                }
                AjxBundle updatePatch = pair.newPatch;
                if (updatePatch == null) {
                    rollbackPatch.alreadyLoaded = true;
                    patchesToApply.add(rollbackPatch);
                } else {
                    if (!updatePatch.isForced() || updatePatch.patchName.equals(rollbackPatch.patchName)) {
                        patchesToApply.clear();
                        break;
                    }
                    patchesToApply.add(updatePatch);
                }
            }
            if (patchesToApply.size() <= 0) {
                return;
            }
            // All collected patches go to PatchRouter in one submission.
            PatchRouter.getInstance().submit(patchesToApply);
        } catch (JSONException e) {}
    }

    /**
     * When no callback is registered yet, the call is only remembered; setRollBackCallback then
     * delivers pendingInfoJson, which is the value current at that later moment.
     */
    public void notifyRollBack(String rollbackInfoJson) {
        synchronized (lock) {
            if (rollBackCallback == null) {
                rollBackPending.set(true);
                return;
            }
            rollBackCallback.callback(rollbackInfoJson);
            rollBackPending.set(false);
        }
    }

    /**
     * Registering a callback while a rollback is pending delivers it at once; the lock keeps this
     * from racing with notifyRollBack.
     */
    public void setRollBackCallback(IRollBackCallback cb) {
        synchronized (lock) {
            rollBackCallback = cb;
            if (rollBackPending.get()) {
                rollBackCallback.callback(pendingInfoJson);
                rollBackPending.set(false);
            }
        }
    }

    /**
     * Deletes the target first, then copies in 2 KB chunks. It returns false on any exception, and
     * both streams are closed in every case.
     */
    public static boolean copyFile(String targetFile, String sourceFile) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            File dst = new File(targetFile);
            File src = new File(sourceFile);
            FileDeleter.deleteFile(dst);
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            out.flush();
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            IOUtil.closeQuietly(out);
            IOUtil.closeQuietly(in);
        }
        return false;
    }

    /**
     * Extracts into "<zip name>_dir" beside the archive and returns that path. Entry paths are cut
     * to their last segment: "a/b/c.js" in pkg.zip becomes <destRoot>/pkg.zip_dir/c.js, so
     * same-named files from different folders overwrite each other.
     */
    public static String unzipToDir(File zipFile, String destRoot) throws IOException {
        String name = zipFile.getName();
        ZipFile zip = new ZipFile(zipFile);
        try {
            String dirName = name + "_dir";
            File dir = new File(destRoot, dirName);
            if (!dir.exists()) FileDeleter.makeDir(dir);
            Enumeration<?> entries = zip.entries();
            FileOutputStream fos = null;
            ZipEntry entry;
            while (entries.hasMoreElements()) {
                InputStream in = null;
                try {
                    entry = (ZipEntry) entries.nextElement();
                    String entryName = entry.getName();
                    in = zip.getInputStream(entry);
                    String fileName = entryName;
                    if (fileName.contains("/")) {
                        int idx = fileName.lastIndexOf("/") + 1;
                        fileName = fileName.substring(idx);
                    }
                    File entryFile = new File(dir.getAbsolutePath(), fileName);
                    // A directory entry such as "x/" has an empty last segment, so it resolves to
                    // the output dir itself and is skipped here.
                    if (!entryFile.isDirectory()) {
                        fos = new FileOutputStream(entryFile);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) fos.write(buf, 0, len);
                    }
                } finally {
                    // The streams are closed after every entry, so the shared fos does not stay
                    // open across entries.
                    IOUtil.closeQuietly(in);
                    IOUtil.closeQuietly(fos);
                }
            }
            return dir.getAbsolutePath();
        } finally {
            zip.close();
        }
    }

    /**
     * Takes a scanned archive, extracts it, reads its bundle_info.json and copies each listed file
     * to <bundleRootDir>/<name>/<fileName>. Each copy is offered to AjxFileInfo.addPatch, and the
     * names it accepts are returned. The extracted dir and the archive are deleted, and the mode's
     * pair is persisted. Returns null when the file is missing or the archive lacks usable bundle
     * info.
     */
    public List<String> scanAjxBundles(String filePath) {
        LogHelper.d("Ajx3BundleDataManager #处理扫码ajx生效 jsPath = " + filePath);
        File file = new File(filePath);
        if (!file.exists()) return null;
        List<String> effectedAjxList = null;
        try {
            String dest = file.getParent();
            // A tar.gz is extracted into the archive's own parent directory, while a zip goes into
            // its own "_dir" subdirectory.
            if (filePath.endsWith("tar.gz")) {
                TarGzipUtil.unTarGzipFile(file, dest);
            } else {
                dest = unzipToDir(file, dest);
            }
            if (TextUtils.isEmpty(dest)) return null;
            File rootDir = new File(dest);
            File infoFile = new File(dest, "bundle_info.json");
            if (!infoFile.exists() || !infoFile.isFile()) return null;
            String infoText = TextFileUtil.readText(infoFile.getAbsolutePath());
            JSONObject infoJson = new JSONObject(infoText);
            if (!infoJson.has("bundles")) return null;
            String bundlesJson = infoJson.getString("bundles");
            if (TextUtils.isEmpty(bundlesJson)) return null;
            JSONArray bundles = new JSONArray(bundlesJson);
            int count = bundles.length();
            if (count <= 0) return null;
            effectedAjxList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String bundleStr = bundles.getString(i);
                if (TextUtils.isEmpty(bundleStr)) continue;
                JSONObject bundleObj = new JSONObject(bundleStr);
                if (!bundleObj.has("name") || !bundleObj.has("fileName"))
                    continue;
                String bundleName = bundleObj.getString("name");
                String fileName = bundleObj.getString("fileName");
                if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(bundleName)) continue;
                File srcFile = new File(infoFile.getParent(), fileName);
                File pathFile = new File(bundleRootDir, bundleName);
                File targetFile = new File(pathFile, fileName);
                // Entries whose source or target resolves outside the expected directory, for
                // example through "../", are skipped.
                if (!isWithinDir(rootDir, srcFile) || !isWithinDir(bundleRootDir, pathFile)
                    || !isWithinDir(pathFile, targetFile)) {
                    continue;
                }
                if (srcFile.exists()) {
                    if (!bundleRootDir.exists()) bundleRootDir.mkdirs();
                    if (!pathFile.exists()) pathFile.mkdir();
                    String targetPath = targetFile.getAbsolutePath();
                    String srcPath = srcFile.getAbsolutePath();
                    boolean isCp = copyFile(targetPath, srcPath);
                    if (isCp) {
                        // addPatch answers with a Parcel whose boolean tells whether the file took
                        // effect; it is rewound before reading.
                        Parcel effected = AjxFileInfo.addPatch(bundleName, fileName);
                        effected.reset();
                        boolean res = effected.readBoolean();
                        if (res) effectedAjxList.add(fileName);
                    }
                }
                // The patch is recorded with version 0 even when the source is missing or the copy
                // failed.
                if (AppConfig.INSTANCE.isOneApp()) {
                    if (engineBundleNames.contains(bundleName)) {
                        BundleInfo info = engineBundleInfoMap.get(bundleName);
                        if (info != null) {
                            info.addPatch(fileName, 0);
                        } else {
                            info = new BundleInfo(bundleName, "", "all");
                            info.addPatch(fileName, 0);
                            engineBundleInfoMap.put(bundleName, info);
                        }
                    } else {
                        engineBundleNames.add(bundleName);
                        BundleInfo info = new BundleInfo(bundleName, "", "all");
                        info.addPatch(fileName, 0);
                        engineBundleInfoMap.put(bundleName, info);
                    }
                } else {
                    if (bundleNames.contains(bundleName)) {
                        BundleInfo info = bundleInfoMap.get(bundleName);
                        if (info != null) {
                            info.addPatch(fileName, 0);
                        } else {
                            info = new BundleInfo(bundleName, "", "all");
                            info.addPatch(fileName, 0);
                            bundleInfoMap.put(bundleName, info);
                        }
                    } else {
                        bundleNames.add(bundleName);
                        BundleInfo info = new BundleInfo(bundleName, "", "all");
                        info.addPatch(fileName, 0);
                        bundleInfoMap.put(bundleName, info);
                    }
                }
            }
            FileUtil.deleteFolder(rootDir);
        } catch (Exception e) { ErrorLogger.logError(e); }
        FileDeleter.deleteFile(file);
        if (AppConfig.INSTANCE.isOneApp()) {
            saveEngineBundleToSp();
        } else {
            saveBundleToSp();
        }
        return effectedAjxList;
    }

    /**
     * Compares canonical paths with a trailing separator, so "/a/bc" does not count as inside
     * "/a/b", and the base directory is not counted as inside itself.
     */
    private static boolean isWithinDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    // ========== 持久化方法 ==========

    public final void saveBundleToSp() {
        if (AppConfig.INSTANCE.isOneApp()) {
            saveEngineBundleToSp();
        } else {
            StringBuilder nameBuilder = new StringBuilder();
            for (String n : bundleNames) {
                BundleInfo info = bundleInfoMap.get(n);
                if (info == null) continue;
                if (nameBuilder.length() <= 0) {
                    nameBuilder.append(n);
                } else {
                    nameBuilder.append(";");
                    nameBuilder.append(n);
                }
            }
            String names = nameBuilder.toString().trim();
            PrefStore.setBundleNames(context, names);
            String info = BundleInfo.serialize(bundleNames, bundleInfoMap);
            PrefStore.setBundleInfo(context, info);
        }
    }

    /**
     * CacheStore counterpart of saveBundleToSp for the engine pair; names are joined as "a;b".
     */
    public final void saveEngineBundleToSp() {
        StringBuilder nameBuilder = new StringBuilder();
        for (String n : engineBundleNames) {
            BundleInfo info = engineBundleInfoMap.get(n);
            if (info == null) continue;
            if (nameBuilder.length() <= 0) {
                nameBuilder.append(n);
            } else {
                nameBuilder.append(";");
                nameBuilder.append(n);
            }
        }
        String names = nameBuilder.toString().trim();
        CacheStore.setBundleNames(context, names);
        String info = BundleInfo.serialize(engineBundleNames, engineBundleInfoMap);
        CacheStore.setBundleInfo(context, info);
    }

    /**
     * In tenant mode the info goes to CacheStore; otherwise it is written to engineBundleInfo.json
     * only when writeFile is true, and that file is what loadBundles later prefers for engine
     * loads.
     */
    public final void saveEngineBundleInfo(boolean tenantEnabled, boolean writeFile) {
        String info = BundleInfo.serialize(engineBundleNames, engineBundleInfoMap);
        if (tenantEnabled) {
            CacheStore.setEngineBundleInfo(context, info);
        } else if (writeFile) {
            BundleChecker.writeFileText(info, getEngineDirPath() + "/engineBundleInfo.json");
        }
    }

    /**
     * Removes the files of each listed engine bundle under bundleRootDir; names without info are
     * skipped.
     */
    public final void refreshEngineFiles() {
        for (String n : engineBundleNames) {
            BundleInfo info = engineBundleInfoMap.get(n);
            if (info != null) info.removeFiles(bundleRootDir.getAbsolutePath());
        }
    }

    public final void refreshBundleFiles() {
        for (String n : bundleNames) {
            BundleInfo info = bundleInfoMap.get(n);
            if (info == null) continue;
            info.removeFiles(bundleRootDir.getAbsolutePath());
        }
    }

    /**
     * Returns the live pendingEffectNames list, so entries the caller adds are the ones
     * applyPendingEffects appends.
     */
    public List<String> getBundleNames() { return pendingEffectNames; }

    /**
     * Looks the name up in the engine map in one-app mode, and in the other map otherwise.
     */
    public BundleInfo getBundleInfo(String bundleName) {
        return AppConfig.INSTANCE.isOneApp() ?
            engineBundleInfoMap.get(bundleName) :
            bundleInfoMap.get(bundleName);
    }

    public List<List<AjxBundle>> getPendingEffectPatches() {
        return pendingEffectPatches;
    }

    /**
     * The state is delivered 10 s after posting. Types used here: "0" for a null patch list, "1"
     * for nothing to apply or a failed check, and "2" for recorded downloads.
     */
    public void postDownloadState(String type) {
        Message msg = messageHandler.obtainMessage();
        msg.what = 1;
        msg.obj = type;
        messageHandler.sendMessageDelayed(msg, 10000L);
    }

    /**
     * The constructor argument is not kept; the handler reads the shared static downloadVersion
     * instead.
     */
    public static class DownloadStateHandler extends Handler {
        public DownloadStateHandler(AjxBundleManager mgr) { }

        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                JSONObject stats = new JSONObject();
                stats.put("type", msg.obj.toString());
                stats.put("downloadVersion", AjxBundleManager.getDownloadVersion());
                if (TextUtils.equals("2", msg.obj.toString())) {
                    Logger.log("ajx_effect", "\u8d44\u6e90\u4e0b\u8f7d\u5b8c\u6210\u72b6\u6001\u5df2\u540c\u6b65ajx: " + msg.obj.toString());
                }
                Ajx.getInstance().postModuleMessageToAjx("download_patch_state", stats.toString());
            } catch (JSONException e) { ErrorLogger.logError(e); }
            try {
                JSONObject stats = new JSONObject();
                stats.put("type", msg.obj.toString());
                stats.put("downloadVersion", AjxBundleManager.getDownloadVersion());
                if (TextUtils.equals("2", msg.obj.toString())) {
                    Logger.log("ajx_effect", "\u8d44\u6e90\u4e0b\u8f7d\u5b8c\u6210\u72b6\u6001\u5df2\u540c\u6b65ajx: " + msg.obj.toString());
                }
                Ajx.getInstance().postModuleMessageToAjx("download_patch_state", stats.toString());
            } catch (JSONException e) { ErrorLogger.logError(e); }
        }
    }
}
