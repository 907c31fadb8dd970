package unnamed;

import android.webkit.WebViewClient;

/**
 * The app's web view clients build on this; it keeps WebView's own handling.
 */
public class BaseWebViewClient extends WebViewClient {
}
