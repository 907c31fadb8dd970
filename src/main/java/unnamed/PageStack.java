package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The open pages, bottom first. The page host shows the top one.
 */
public class PageStack {

    /** Told when the stack changes; the page host. */
    public interface Host {
        void onPushed(PageInstance covered, PageInstance page);

        void onFinished(PageInstance page, boolean wasTop, PageInstance uncovered);
    }

    private static final List<PageRecord> pages = new ArrayList<>();
    private static Host host;

    public static List<PageRecord> getPages() {
        return new ArrayList<>(pages);
    }

    public static PageInstance getPage(int index) {
        return pages.get(index).page;
    }

    public static PageInstance top() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1).page;
    }

    public static boolean hasHost() {
        return host != null;
    }

    public static void setHost(Host newHost) {
        host = newHost;
    }

    /** A closing host stops counting as running; a newer host stays. */
    public static void removeHost(Host oldHost) {
        if (host == oldHost) {
            host = null;
        }
    }

    public static void push(PageEntry entry) {
        PageInstance covered = top();
        pages.add(entry);
        if (host != null) {
            host.onPushed(covered, entry.page);
        }
    }

    /** Removes the page; when it was on top, its result goes to the page below. */
    public static void finish(PageInstance page) {
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).page == page) {
                boolean wasTop = i == pages.size() - 1;
                pages.remove(i);
                if (host != null) {
                    host.onFinished(page, wasTop, top());
                }
                return;
            }
        }
    }
}
