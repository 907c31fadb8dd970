package unnamed;

/**
 * Creates the page of an entry.
 */
public class PageLoader {

    public PageInstance load(PageEntry entry) {
        try {
            PageInstance page = (PageInstance) entry.pageClass.getDeclaredConstructor().newInstance();
            page.entry = entry;
            entry.page = page;
            return page;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create page " + entry.pageClass.getName(), e);
        }
    }
}
