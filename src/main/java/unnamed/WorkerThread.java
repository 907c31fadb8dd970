/*
 * Subclasses Thread without adding members; only the implicit no-argument constructor exists.
 */
package unnamed;

public class WorkerThread extends Thread {
}
