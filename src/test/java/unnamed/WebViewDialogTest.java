/*
 * Drives WebViewDialog inside a D3Activity under Robolectric, reading the dialog's package-visible
 * fields and calling its WebViewClient and WebChromeClient callbacks directly instead of loading
 * real pages. Robolectric shadows record the loaded URL and destroy calls of the WebView, give the
 * latest shown dialog and toast, and let a test go offline by setting the active network to null
 * on the shadowed ConnectivityManager. The tests cover title handling, link routing with and
 * without a title bar, the offline error view and its refresh, and the SSL error prompt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;

import com.autonavi.minimap.common.R;
import com.dalnolio.driver.d3.D3Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {

    private static final String URL = "https://terms.example/privacy";
    /**
     * setup runs the activity through create, start and resume, so dialogs built on it have a live
     * window.
     */
    private final Activity activity = Robolectric.buildActivity(D3Activity.class).setup().get();

    private WebViewDialog open(boolean titleBar) {
        WebViewDialog dialog = new WebViewDialog(activity, titleBar, URL, false);
        dialog.show();
        return dialog;
    }

    private void setNetwork(android.net.NetworkInfo info) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void withTitleBarLoadsUrlShowsTitlesAndTearsDown() {
        WebViewDialog dialog = open(true);
        // The last loaded URL shows that showing the dialog started the load while online.
        assertEquals(URL, shadowOf(dialog.webView).getLastLoadedUrl());
        // full screen by default, and once shown it takes focus (back key, typing)
        assertEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The chrome client is taken from the shadow and called directly, as a page would call it
        // when its title arrives.
        shadowOf(dialog.webView).getWebChromeClient().onReceivedTitle(dialog.webView, "隐私政策");
        Spanned title = (Spanned) dialog.titleText.getText();
        assertEquals("隐私政策", title.toString());
        // The title is set as a Spanned with a bold StyleSpan, not as plain text.
        assertEquals(Typeface.BOLD, title.getSpans(0, title.length(), StyleSpan.class)[0].getStyle());
        shadowOf(dialog.webView).getWebChromeClient().onReceivedTitle(dialog.webView, "index.html");
        // A title such as "index.html" leaves the previous title in place.
        assertEquals("隐私政策", dialog.titleText.getText().toString());

        dialog.webViewClient.onPageFinished(dialog.webView, URL);
        // Once a page finishes without an error, the error container is hidden.
        assertEquals(View.GONE, dialog.webViewContainer.getVisibility());

        dialog.titleBarIcon.performClick(); // back with no history dismisses
        assertFalse(dialog.isShowing());
        // Dismissing also destroys the WebView.
        assertTrue(shadowOf(dialog.webView).wasDestroyCalled());
    }

    @Test
    public void withoutTitleBarLinksOpenNewDialogAndButtonsDismiss() {
        WebViewDialog dialog = open(false);
        // A mailto link is reported as handled, yet no new dialog appears, since the latest dialog
        // is still this one.
        assertTrue(dialog.webViewClient.shouldOverrideUrlLoading(dialog.webView, "mailto:a@b.c"));
        assertSame(dialog, ShadowDialog.getLatestDialog());

        assertTrue(dialog.webViewClient.shouldOverrideUrlLoading(dialog.webView, "https://terms.example/more"));
        // Without a title bar, an https link opens a new WebViewDialog that has a title bar and
        // loads that URL.
        WebViewDialog link = (WebViewDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, link);
        assertTrue(link.showTitleBar);
        assertEquals("https://terms.example/more", shadowOf(link.webView).getLastLoadedUrl());
        // with a title bar, web links load in place
        assertFalse(link.webViewClient.shouldOverrideUrlLoading(link.webView, "https://terms.example/x"));

        // Both the agree and disagree buttons dismiss their dialog.
        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        WebViewDialog other = open(false);
        other.findViewById(R.id.disagree).performClick();
        assertFalse(other.isShowing());
    }

    @Test
    public void offlineShowsErrorAndRefreshLoadsOnceOnline() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the default active network so it can be restored later.
        android.net.NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes the dialog treat the device as offline.
        setNetwork(null);
        WebViewDialog dialog = open(true);
        assertEquals(View.VISIBLE, dialog.webViewContainer.getVisibility());
        assertEquals("出错了", dialog.titleText.getText().toString());
        // While offline, showing the dialog loads no URL and displays the error container with its
        // title.
        assertEquals(null, shadowOf(dialog.webView).getLastLoadedUrl());

        dialog.refreshButton.performClick();
        // Refreshing while still offline only shows the net_error_message toast.
        assertEquals(activity.getString(R.string.net_error_message), ShadowToast.getTextOfLatestToast());

        setNetwork(online);
        // After going back online, clicking tv_terms_refresh loads the URL.
        dialog.findViewById(R.id.tv_terms_refresh).performClick();
        assertEquals(URL, shadowOf(dialog.webView).getLastLoadedUrl());

        // Code -2 goes to the four-argument onReceivedError; a page that finishes after an error
        // keeps the error container visible.
        dialog.webViewClient.onReceivedError(dialog.webView, -2, "lookup", URL);
        dialog.webViewClient.onPageFinished(dialog.webView, URL);
        assertEquals(View.VISIBLE, dialog.webViewContainer.getVisibility());
    }

    @Test
    public void sslErrorPromptCancelsOrProceeds() {
        WebViewDialog dialog = open(true);
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // The SslError argument is null, so the prompt must not depend on it.
        dialog.webViewClient.onReceivedSslError(dialog.webView, handler, null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // bt_terms_right leads to proceed and, on the second prompt, bt_terms_left leads to
        // cancel, as the order of answers confirms.
        prompt.findViewById(R.id.bt_terms_right).performClick();
        dialog.webViewClient.onReceivedSslError(dialog.webView, handler, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_terms_left).performClick();

        assertEquals(List.of("proceed", "cancel"), answers);
        // The first prompt is dismissed once one of its buttons is clicked.
        assertFalse(prompt.isShowing());
    }
}
