package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the app's modules register their service implementations at the start. Under one
 * interface the implementation with the highest priority wins; a singleton implementation is
 * created once and shared by every interface it is registered under.
 */
public class ServiceRegistry {

    static final class Registration {
        final String name;
        final Class<?> impl;
        final int priority;
        final boolean singleton;

        Registration(String name, Class<?> impl, int priority, boolean singleton) {
            this.name = name;
            this.impl = impl;
            this.priority = priority;
            this.singleton = singleton;
        }
    }

    private static final Map<Class<?>, Registration> registrations = new HashMap<>();
    private static final Map<Class<?>, Object> singletons = new HashMap<>();

    public static synchronized <T> void register(Class<T> api, String name, Class<? extends T> impl,
                                                 int priority, boolean singleton) {
        Registration old = registrations.get(api);
        if (old == null || priority >= old.priority) {
            registrations.put(api, new Registration(name, impl, priority, singleton));
        }
    }

    static synchronized Object create(Class<?> api) {
        Registration reg = registrations.get(api);
        if (reg == null) {
            return null;
        }
        Object instance = reg.singleton ? singletons.get(reg.impl) : null;
        if (instance == null) {
            try {
                instance = reg.impl.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + reg.name, e);
            }
            if (reg.singleton) {
                singletons.put(reg.impl, instance);
            }
        }
        return instance;
    }
}
