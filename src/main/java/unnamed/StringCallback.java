/*
 * Receives one text result from an asynchronous step.
 */
package unnamed;

public interface StringCallback {
    void onResult(String result);
}
