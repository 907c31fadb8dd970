package unnamed;

/** How a page is opened; the pages opened here take the defaults. */
public class PageOption {
}
