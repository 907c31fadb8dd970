/*
 * Models one item of an update answer and fetches its file. The constructor reads the server item
 * or a text saved by toString; parse also restores "forced". startDownload and startInstall run on
 * TaskExecutor and skip the fetch when the target file already has the expected size. Otherwise
 * fetch streams the URL into a cache temp file, resuming with an HTTP Range request, and renames
 * it into the bundle folder; an effect folder is then unpacked. state moves from NEW to DONE or
 * FAILED, and revert sets it back to NEW after removing the patch from AjxBundleManager's map and
 * deleting the file.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.autonavi.utils.io.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One AJX bundle file or patch of an update answer, from its server item: {"name", "version",
 * "patchName" (its file name), "url", "diffUrl"?, "size", "patchType" (1: diff), "type" (1:
 * engine, 2: effect folder), "env"?, "checkInterval"?, "targetType"?, "forced"?}. It downloads
 * into the bundle folder, <bundle dir>/<name>/<patchName>; an effect folder comes as a zip archive,
 * which is unpacked to <engine dir>/<patchName>.
 */
public class AjxBundle {

    /** The full update's download. */
    public interface BundleCallback {
        void onBundleDownloaded(AjxBundle bundle);

        /** The file was in place already. */
        void onBundleReady(AjxBundle bundle);
    }

    /** The diff update's install. */
    public interface BundleStatusCallback {
        void onBundleStart(AjxBundle bundle, long totalSize);

        void onBundleProgress(AjxBundle bundle, long blockSize, long step);

        void onBundleInstalled(AjxBundle bundle);

        void onBundleRetry(AjxBundle bundle);
    }

    /**
     * BundleGroup.resume turns FAILED back into NEW so the bundle is fetched again.
     */
    public static final int NEW = 0;
    public static final int DONE = 2;
    public static final int FAILED = 3;

    public final Context context;
    public String name = "";
    public String bundleId = "";
    public String version = "";
    public String patchName = "";
    public String patchPath = "";
    public String url = "";
    public String diffUrl = "";
    public String env = "all";
    public String targetType = "";
    public long size;
    /**
     * This default is kept when the item has no checkInterval.
     */
    public long checkInterval = -10000L;
    public int patchType;
    public int type;
    public int errorCode;
    public boolean forced;
    public boolean alreadyLoaded;
    /**
     * Written on the TaskExecutor thread and read from other threads, for example by
     * BundleGroup.isReady.
     */
    public volatile int state = NEW;
    /**
     * Set by cancel, possibly from another thread, and polled before each read in fetch's copy
     * loop.
     */
    public volatile boolean cancelled;

    public AjxBundle(Context context, String json, boolean forced) {
        this.context = context;
        this.forced = forced;
        try {
            JSONObject o = new JSONObject(json);
            name = o.optString("name");
            bundleId = name;
            version = o.optString("version");
            patchName = o.optString("patchName");
            patchPath = o.optString("patchPath");
            url = o.optString("url");
            diffUrl = o.optString("diffUrl");
            env = o.optString("env", "all");
            targetType = o.optString("targetType");
            size = o.optLong("size");
            checkInterval = o.optLong("checkInterval", -10000L);
            patchType = o.optInt("patchType");
            type = o.optInt("type");
            errorCode = o.optInt("errorCode");
            // state and errorCode are read so a text saved by toString comes back as it was. A
            // server item without them starts NEW with errorCode 0; BundleGroup treats errorCode 4
            // as skipped.
            state = o.optInt("state", NEW);
        } catch (JSONException e) {
            // On bad JSON the object is still built: fields parsed before the error keep their
            // values and the rest keep defaults, and isValid reports an empty name, patchName or
            // url.
            ErrorLogger.logError(e);
        }
    }

    /** A bundle saved by toString. */
    public static AjxBundle parse(Context context, String json) throws JSONException {
        // Unlike the constructor, parse throws when the text is no JSON object, and it reads
        // "forced", which the constructor does not.
        return new AjxBundle(context, json, new JSONObject(json).optBoolean("forced"));
    }

    @Override
    public String toString() {
        // cancelled, alreadyLoaded and bundleId are not written, so a bundle restored by parse
        // starts uncancelled with bundleId equal to name.
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("name", name);
        fields.put("version", version);
        fields.put("patchName", patchName);
        fields.put("patchPath", patchPath);
        fields.put("url", url);
        fields.put("diffUrl", diffUrl);
        fields.put("env", env);
        fields.put("targetType", targetType);
        fields.put("size", size);
        fields.put("checkInterval", checkInterval);
        fields.put("patchType", patchType);
        fields.put("type", type);
        fields.put("errorCode", errorCode);
        fields.put("forced", forced);
        fields.put("state", state);
        return new JSONObject(fields).toString();
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(patchName) && !TextUtils.isEmpty(url);
    }

    public boolean isValidDiff() {
        // A diff (patchType 1) also needs a diffUrl; any other patchType needs only what isValid
        // checks.
        return isValid() && (patchType != 1 || !TextUtils.isEmpty(diffUrl));
    }

    public String getDiffPath() {
        return diffUrl;
    }

    public boolean isForced() {
        return forced;
    }

    public void cancel() {
        cancelled = true;
    }

    File targetFile() {
        // The folder comes from AjxBundleManager at each call, so the path follows its current
        // bundle dir.
        return new File(AjxBundleManager.getInstance().getBundleDirPath() + "/" + name, patchName);
    }

    private boolean inPlace() {
        File target = targetFile();
        // A size of 0 or less means the size is unknown, so any existing file counts. Example:
        // size 2048 and a 1024-byte file on disk gives false, and the file is fetched again.
        boolean present = target.isFile() && (size <= 0 || target.length() == size);
        if (present) {
            // An in-place file is recorded the same way as a finished fetch: patchPath set and
            // state DONE.
            patchPath = target.getAbsolutePath();
            state = DONE;
        }
        return present;
    }

    /** Downloads the file through the cache folder ajx_diff_tmp; the callback is told on a worker thread. */
    public void startDownload(BundleCallback callback) {
        TaskExecutor.getInstance().execute(() -> {
            if (inPlace()) {
                callback.onBundleReady(this);
                return;
            }
            File tmp = new File(new File(context.getCacheDir(), "ajx_diff_tmp"), patchName);
            // The temp file is named by patchName and deleted first, so this path always downloads
            // from byte 0.
            tmp.delete();
            // Diff items download diffUrl, the others url. After a cancel no callback is made,
            // whether the fetch finished or not.
            if (fetch(patchType == 1 ? diffUrl : url, tmp, null) && !cancelled) {
                callback.onBundleDownloaded(this);
            } else if (!cancelled) {
                // A failure is still reported through onBundleDownloaded, so the receiver tells it
                // apart by state FAILED.
                state = FAILED;
                callback.onBundleDownloaded(this);
            }
        });
    }

    /**
     * Downloads the file through the cache folder ajx_cp_diff_tmp, under the bundle's name, going
     * on from a partial download; a failure asks for a retry.
     */
    public void startInstall(BundleStatusCallback callback) {
        TaskExecutor.getInstance().execute(() -> {
            if (inPlace()) {
                callback.onBundleInstalled(this);
                return;
            }
            callback.onBundleStart(this, size);
            // The temp file is named by the bundle name and kept between attempts, so a retry
            // resumes from its length.
            File tmp = new File(new File(context.getCacheDir(), "ajx_cp_diff_tmp"), name);
            if (fetch(patchType == 1 ? diffUrl : url, tmp, callback) && !cancelled) {
                callback.onBundleInstalled(this);
            } else if (!cancelled) {
                state = FAILED;
                callback.onBundleRetry(this);
            }
        });
    }

    /** Fetches url into tmp, resuming what tmp holds, then moves it into the bundle folder. */
    private boolean fetch(String from, File tmp, BundleStatusCallback progress) {
        HttpURLConnection connection = null;
        try {
            FileDeleter.makeDir(tmp.getParentFile());
            // Example: a temp file of 4096 bytes sends "Range: bytes=4096-". A 206 answer is
            // appended and counted from 4096; a 200 answer carries the whole file, so it is
            // overwritten and counted from 0.
            long have = tmp.isFile() ? tmp.length() : 0;
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int status = connection.getResponseCode();
            // Any other status returns false and leaves the temp file as it is for the next
            // attempt.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                return false;
            }
            boolean append = status == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? have : 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp, append)) {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the stream. A cancel stops the copy between reads
                // and keeps the partial temp file.
                while (!cancelled && (len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    done += len;
                    if (progress != null) {
                        // Reports the bytes written so far, including resumed ones, against the
                        // expected size.
                        progress.onBundleProgress(this, done, size);
                    }
                }
            }
            if (cancelled) {
                return false;
            }
            File target = targetFile();
            FileDeleter.makeDir(target.getParentFile());
            // The old file is removed first so the new download takes its place. A failed rename
            // returns false and leaves the temp file.
            target.delete();
            if (!tmp.renameTo(target)) {
                return false;
            }
            if (type == 2) {
                // For an effect folder the archive stays in the bundle folder and its contents go
                // to <engine dir>/<patchName>.
                unpack(target, new File(AjxBundleManager.getInstance().getEngineDirPath(), patchName));
            }
            // patchPath and DONE are set only after the rename and any unpack succeed; an unpack
            // error leaves the archive in place without DONE.
            patchPath = target.getAbsolutePath();
            state = DONE;
            return true;
        } catch (IOException e) {
            ErrorLogger.logError(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Unpacks a zip archive into dir, keeping its paths. */
    private static void unpack(File archive, File dir) throws IOException {
        // The old folder is deleted first so files that are not in the new archive do not remain.
        FileUtil.deleteFolder(dir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    FileDeleter.makeDir(file);
                } else {
                    FileDeleter.makeDir(file.getParentFile());
                    // ZipInputStream ends at the current entry's boundary, so Files.copy writes
                    // only that entry.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Takes this patch back out of the classic bundle list and deletes its file. */
    public void revert() {
        revertFrom(AjxBundleManager.getInstance().bundleInfoMap.get(name));
    }

    /** Takes this patch back out of the one-app engine list and deletes its file. */
    public void revertOneApp() {
        revertFrom(AjxBundleManager.getInstance().engineBundleInfoMap.get(name));
    }

    /**
     * info is null when the map has no entry for this name; the file is still deleted when
     * patchPath is set.
     */
    private void revertFrom(BundleInfo info) {
        if (info != null) {
            info.removePatch(patchName);
        }
        if (!TextUtils.isEmpty(patchPath)) {
            FileDeleter.deleteFile(new File(patchPath));
        }
        state = NEW;
    }
}
