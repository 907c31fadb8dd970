/*
 * Registers CroServiceImpl under both IAppComponent and ICroService, with the same name and
 * arguments.
 */
package unnamed;

import com.bailongma.android.cro.api.ICroService;

public class CroServiceRegistrar {

    public static void registerServices() {
        ServiceRegistry.register(IAppComponent.class, "CroServiceImpl", CroServiceImpl.class, 2500, true);
        ServiceRegistry.register(ICroService.class, "CroServiceImpl", CroServiceImpl.class, 2500, true);
    }
}
