package unnamed;

/**
 * A page of the page framework; PageInstance is its implementation.
 */
public interface IPage {

    PageType getPageType();

    /** Sets this page's result, handed to the page below when this one finishes. */
    void onResult(PageContract.ResultCode resultCode, PageBundle data);

    void finish();
}
