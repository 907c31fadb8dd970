package unnamed;

/**
 * Gets a result as JSON text; null when there is none.
 */
public interface ResultCallback {
    void onResult(String json);
}
