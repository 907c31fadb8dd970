/*
 * Shows a URL in a full-window dialog backed by a SafeWebView, in one of two layouts: with a title
 * bar, where links navigate in place and the page title is shown, or without one, where agree and
 * disagree buttons both dismiss and http(s) links open a new title-bar dialog. The constructor
 * picks the layout and configures the window; onCreate, which runs when the dialog is first shown,
 * builds the WebView and starts loading. TermsWebViewClient and TitleWebChromeClient hold the
 * dialog weakly and report back through showWebViewContainer and setTitleText. onStop detaches and
 * destroys the WebView.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.autonavi.minimap.ajx3.util.ImmersiveStatusBarUtil;
import com.autonavi.minimap.common.R;
import com.bailongma.android.toast.api.IToastService;
import com.bailongma.app.MapApplication;
import com.bailongma.global.AMapAppGlobal;
import com.bailongma.widget.webview.inner.SafeWebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewDialog extends Dialog {
    public Context context;
    /**
     * The page to load; also reused by the refresh listener when the first load never started.
     */
    public String url;
    /**
     * Selects the layout and the link policy in shouldOverrideUrlLoading; onCreate reads it, so it
     * must be set before the first show().
     */
    public boolean showTitleBar;
    public boolean fullScreen;

    /**
     * Error and retry panel, shown when a load fails or the network is down and hidden when a page
     * finishes cleanly.
     */
    public ViewGroup webViewContainer;

    /**
     * Created during field initialisation, so it exists before onCreate hands it to
     * configureWebView.
     */
    public TermsWebViewClient webViewClient = new TermsWebViewClient(this);
    public static final class TermsWebViewClient extends BaseWebViewClient {
        public WeakReference<WebViewDialog> ownerRef;
        /**
         * Reset in onPageStarted and set by onReceivedError, so onPageFinished sees only errors
         * from the current load.
         */
        public boolean hasError;

        public TermsWebViewClient(WebViewDialog owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasError = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            hasError = false;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            final WebViewDialog owner = this.ownerRef.get();
            if (owner != null) {
                if (hasError) {
                    owner.showWebViewContainer();
                } else {
                    owner.webViewContainer.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedSslError(final WebView webView, final SslErrorHandler handler, SslError error) {
            WebViewDialog owner = this.ownerRef.get();
            if (owner == null) {
                handler.cancel();
                return;
            }
            Context context = webView.getContext();
            final Dialog dialog = new Dialog(context, R.style.dialog_terms);
            dialog.setContentView(R.layout.dialog_terms_ssl_error);
            View buttonLeft = dialog.findViewById(R.id.bt_terms_left);
            if (buttonLeft != null) {
                buttonLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        handler.cancel();
                    }
                });
            }

            View buttonRight = dialog.findViewById(R.id.bt_terms_right);
            if (buttonRight != null) {
                buttonRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        handler.proceed();
                    }
                });
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            WebViewDialog owner = this.ownerRef.get();
            if (owner == null) {
                // With the dialog gone, every URL is blocked rather than loaded in a WebView
                // nobody shows.
                return true;
            }

            Uri uri = Uri.parse(url);
            // Without a title bar the current page never navigates: an http or https link, such as
            // one to a policy page, opens a stacked WebViewDialog with a title bar, full screen
            // and no forced cutout, while other schemes like tel: are simply dropped.
            if (!owner.showTitleBar) {
                if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                    WebViewDialog webViewDialog = new WebViewDialog(owner.getContext(), true, url, false);
                    webViewDialog.show();
                }
                return true;
            }

            // With a title bar, http and https go through the base client and any other scheme is
            // blocked.
            if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                return super.shouldOverrideUrlLoading(webView, url);
            }
            return true;
        }
    }

    public ConstraintLayout titleBarWrapper;
    public AppCompatImageView titleBarIcon;
    public AppCompatTextView titleText;
    public Button refreshButton;
    public SafeWebView webView;

    public WebViewDialog(Context context, boolean showTitleBar, String url, boolean forceCutout) {
        this(context, showTitleBar, url, true, forceCutout);
    }

    /**
     * Content view and window setup happen before the fields are stored, which works because
     * nothing here reads them; onCreate uses them later.
     */
    public WebViewDialog(Context context, boolean showTitleBar, String url, boolean fullScreen, boolean forceCutout) {
        super(context);
        this.context = context;
        // Cancelable, so the system back action reaches onBackPressed.
        setCancelable(true);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (showTitleBar) {
            setContentView(R.layout.webview_dialog);
        } else {
            setContentView(R.layout.webview_dialog_notitlebar);
        }
        setupWindow(context, showTitleBar, forceCutout);

        this.url = url;
        this.showTitleBar = showTitleBar;
        this.fullScreen = fullScreen;
    }

    /**
     * True only once onCreate has called loadUrl; the refresh listener uses it to choose between
     * reload and a first loadUrl.
     */
    public boolean urlLoaded = false;

    public final View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offline, a toast is shown and nothing is loaded; online, a missing WebView (creation
            // failed) makes the click do nothing.
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (webView != null) {
                    if (urlLoaded) {
                        webView.reload();
                    } else {
                        webView.loadUrl(url);
                    }
                }
            } else {
                IToastService provider = ServiceLocator.getService(IToastService.class);
                provider.showToast(context.getString(R.string.net_error_message));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title bar layout binds the back icon to onBackPressed; the other layout has agree
        // and disagree buttons that both just dismiss.
        if(showTitleBar) {
            titleBarWrapper = findViewById(R.id.title_bar_wrapper);
            titleBarIcon = findViewById(R.id.iv_title_bar);
            titleText = findViewById(R.id.tv_title_bar);

            titleBarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewDialog.this.dismiss();
                }
            };

            Button agree = findViewById(R.id.agree);
            int backgroundColor = ThemeUtil.getThemeColor();
            // Themed gradient from the theme colour at alpha 225 to the same colour at alpha 255.
            agree.setBackground(DrawableUtil.createGradientDrawable(DrawableUtil.withAlpha(backgroundColor, 225), DrawableUtil.withAlpha(backgroundColor, 255)));
            agree.setTextColor(ThemeUtil.getButtonTextColor());
            findViewById(R.id.agree).setOnClickListener(clickListener);
            findViewById(R.id.disagree).setOnClickListener(clickListener);
        }

        webViewContainer = findViewById(R.id.vg_terms_web_view_container);
        // The panel's refresh text and the separate refresh button share one listener.
        findViewById(R.id.tv_terms_refresh).setOnClickListener(refreshClickListener);
        FrameLayout viewGroup = findViewById(R.id.webview_wrapper);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = 10;
        refreshButton = findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(refreshClickListener);
        try {
            webView = new SafeWebView(getContext());
            // Text zoom fixed at 100 so the system font scale does not resize the page.
            webView.getSettings().setTextZoom(100);
            viewGroup.addView(webView, layoutParams);
            configureWebView(webView);

            // urlLoaded is set only on this path, so after an offline start the first refresh
            // calls loadUrl instead of reload.
            if (NetworkUtils.isNetworkAvailable(context)) {
                urlLoaded = true;
                webView.loadUrl(this.url);
            } else {
                showWebViewContainer();
                if (titleText != null) {
                    titleText.setText("出错了");
                }
            }
        } catch (Exception e) {
            // Any failure while creating or configuring the WebView is reported as a monitor event
            // with its message, then handled like the offline case.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "WebViewDialog-onCreate-e");
                jsonObject.put("data", e.getMessage());
            } catch (JSONException ex) {
                ErrorLogger.logError("WebViewDialog", "onCreate", ex);
            }
            EventReporter.reportEvent("native", "WebView", "web_view_monitor", jsonObject.toString());

            showWebViewContainer();
            if (titleText != null) {
                titleText.setText("出错了");
            }
        }

        if (AMapAppGlobal.getApplication() instanceof MapApplication) {
            ImmersiveStatusBarUtil.updateSupportFlag(true);
            View statusBar = findViewById(R.id.statusBar);
            // The status bar spacer is sized and coloured only when the title bar exists, matching
            // it to the title bar background.
            if (titleBarWrapper != null) {
                int height = ImmersiveStatusBarUtil.getStatusBarHeight(getContext());
                RelativeLayout.LayoutParams statusBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                statusBar.setLayoutParams(statusBarParams);
                statusBar.setBackground(titleBarWrapper.getBackground());
            }
            if (fullScreen) {
                // Not focusable while the window is added, so showing it leaves the system bars
                // as they are; show() makes it focusable again.
                Window window = getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            // Transparent colour passed for the light status bar mode.
            ImmersiveStatusBarUtil.setStatusBarLightMode(this, Color.parseColor("#00000000"));
        }
    }

    /**
     * The client, chrome client and background go to the webView field while the settings come
     * from the parameter; the only shown caller passes that field.
     */
    public final void configureWebView(WebView view) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        // Serves cached content when present, even if stale, and goes to the network only
        // otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new TitleWebChromeClient(this));
    }

    public final void showWebViewContainer() {
        webViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();
        // Clears the not-focusable flag that onCreate sets for full-screen dialogs, once the
        // window has been added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onBackPressed() {
        // When offline the dialog closes even if the WebView has history, rather than going back
        // to a page that cannot load.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            dismiss();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    @Override
    public void onStop() {
        // Dialog calls onStop on dismiss; the WebView is detached from its parent before destroy,
        // and any error during teardown is only logged.
        super.onStop();
        if (webView != null) {
            try {
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.stopLoading();
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable ex) {
                ErrorLogger.logError(ex);
            }
        }
    }

    public static class TitleWebChromeClient extends WebChromeClient {

        /**
         * Weak, so a pending page callback does not keep a dismissed dialog alive.
         */
        public WeakReference<WebViewDialog> ownerRef;

        public TitleWebChromeClient(WebViewDialog owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            // Titles starting with a letter or digit (such as a raw URL) are not shown
            if (title != null && !title.trim().matches("^[a-zA-Z0-9]+.*")) {
                // Only the title bar layout shows titles; the no-title-bar dialog ignores them.
                WebViewDialog owner = ownerRef.get();
                if(owner != null && owner.titleBarWrapper != null){
                    owner.setTitleText(title);
                }
            }
        }
    }

    /**
     * The animationEnabled flag is passed showTitleBar by the constructor, so the title bar
     * variant gets the PermissionDialog animation and the other gets PermissionDialogNoamin.
     */
    public final void setupWindow(Context context, boolean animationEnabled, boolean forceCutout) {
        Window window = getWindow();
        // With no window yet, all window setup is skipped.
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The dialog fills the screen in both directions.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Display cutout modes exist from API 28; the dialog draws into short-edge cutouts when
        // the display reports a cutout or the caller forces it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(DisplayUtil.getCutoutMode(context) == CutoutMode.CUTOUT || forceCutout) {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }

        window.setAttributes(layoutParams);
        // An opaque white window background.
        Drawable backgroundDrawable = new ColorDrawable(Color.WHITE);
        window.setBackgroundDrawable(backgroundDrawable);

        // 背景阴影
        window.setDimAmount(0.0f);

        if (animationEnabled) {
            window.setWindowAnimations(R.style.PermissionDialog);
        } else {
            window.setWindowAnimations(R.style.PermissionDialogNoamin);
        }
    }

    /**
     * Requires titleText, which is bound only in the title bar layout; the chrome client guards
     * this by checking titleBarWrapper.
     */
    public final void setTitleText(String title) {
        if (TextUtils.isEmpty(title)) {
            titleText.setText("");
        } else {
            SpannableString spannableString = new SpannableString(title);
            // The whole title is 17dp (dip flag true) and bold; for a five-character title both
            // spans cover indices 0 to 5.
            spannableString.setSpan(new AbsoluteSizeSpan(17, true), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setText(spannableString);
        }
    }

}
