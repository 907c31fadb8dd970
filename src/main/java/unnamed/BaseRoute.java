package unnamed;

/**
 * A route to a page, kept on the page stack as its record.
 */
public class BaseRoute extends PageRecord {

    public final PageOption option;

    public BaseRoute(PageOption option) {
        this.option = option;
    }
}
