package unnamed;

/**
 * Marks an app component; used as a registration key in ServiceRegistry.
 */
public interface IAppComponent {
}
