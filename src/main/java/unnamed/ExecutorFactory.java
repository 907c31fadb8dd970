package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Makes the app's executors: delayed tasks on one shared scheduler, and TaskExecutors over a given
 * executor service.
 */
public class ExecutorFactory {

    private static final ExecutorFactory INSTANCE = new ExecutorFactory();

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static ExecutorFactory getInstance() {
        return INSTANCE;
    }

    public static TaskExecutor wrap(ExecutorService executor) {
        return new TaskExecutor(executor);
    }

    public void schedule(Runnable task, long delay, TimeUnit unit) {
        scheduler.schedule(task, delay, unit);
    }
}
