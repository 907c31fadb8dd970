/*
 * Route record for opening a page: loader, page class, flag bits, optional config and extras, plus
 * a page count read from the config's arguments.
 */
package unnamed;

import android.view.View;

import java.util.Map;

public final class PageEntry extends BaseRoute {

    public final PageLoader pageLoader;
    public final Class<? extends IPage> pageClass;
    public final int flags;
    /**
     * Taken from the Integer under "PAGE_COUNT" in config.arguments; 0 when config, its arguments
     * or that key is absent.
     */
    public final int pageCount;

    public View view;

    public final Class<?> configClass;
    public final PageConfig config;
    public final PageExtras extras;

    public PageEntry(PageLoader pageLoader,
              Class<? extends IPage> pageClass,
              int flags,
              PageConfig config,
              PageExtras extras,
              PageOption pageOption) {
        super(pageOption);
        this.pageLoader = pageLoader;
        this.pageClass = pageClass;
        this.flags = flags;
        this.configClass = config != null ? config.targetClass : null;
        this.config = config;
        this.extras = extras;
        if (config != null && config.arguments != null) {
            Map<String, Object> arguments = config.arguments;
            Integer pageCount = (Integer) arguments.get("PAGE_COUNT");
            this.pageCount = pageCount != null ? pageCount.intValue() : 0;
        } else {
            this.pageCount = 0;
        }
    }

    public final boolean hasFlag(int flag) {
        // True only when every bit of flag is set. For example, flags 6 (binary 110) gives true
        // for 2 and false for 3.
        return (flags & flag) == flag;
    }

}
