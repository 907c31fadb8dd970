package unnamed;

import java.util.Observer;

/**
 * Observes the AJX3 pages' lifecycle; update gets an Ajx3PageComponent.PageEvent.
 */
public interface PageLifecycleObserver extends Observer {
}
