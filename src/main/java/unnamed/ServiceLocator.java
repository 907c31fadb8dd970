package unnamed;

/**
 * Finds the implementation registered in ServiceRegistry under an interface; null when none is.
 */
public class ServiceLocator {

    public static <T> T getService(Class<T> api) {
        return api.cast(ServiceRegistry.create(api));
    }
}
