package unnamed;

public enum PageType {
    NATIVE_PAGE,
    AJX3_PAGE,
    WEB_VIEW_PAGE
}
