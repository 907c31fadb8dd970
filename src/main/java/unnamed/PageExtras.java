package unnamed;

/** Extras a page is opened with besides its arguments; none are used here. */
public class PageExtras {
}
