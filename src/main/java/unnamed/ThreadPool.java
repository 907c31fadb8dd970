package unnamed;

/**
 * The shared thread pool: TaskExecutor's shared instance.
 */
public class ThreadPool {

    public static TaskExecutor getInstance() {
        return TaskExecutor.getInstance();
    }
}
