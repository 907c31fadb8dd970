package unnamed;

/**
 * An entry of the page stack: the page opened for it, once loaded.
 */
public class PageRecord {

    public PageInstance page;
}
