package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks off the calling thread on an executor; the shared instance grows as tasks need.
 */
public class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor(Executors.newCachedThreadPool());

    private final ExecutorService executor;

    TaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
