package unnamed;

/**
 * The result of an update check: code is the number of bundles queued (0 for none), with the
 * sizes of the download.
 */
public class ResponseResult {

    public int code;
    public int bundleCount;
    public long totalSize;
    public long downloadedSize;

    public ResponseResult() {
    }

    public ResponseResult(int code, long totalSize) {
        this.code = code;
        this.totalSize = totalSize;
    }
}
