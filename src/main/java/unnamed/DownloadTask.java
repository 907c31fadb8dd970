package unnamed;

/**
 * A running download that can be cancelled.
 */
public class DownloadTask {

    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
