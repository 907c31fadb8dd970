package com.bailongma.ajx3.upgrade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.autonavi.minimap.ajx3.core.JsFunctionCallback;

import unnamed.AjxBundleManager;
import unnamed.AppConfig;
import unnamed.HotUpdateManager;
import unnamed.PageComponent;
import unnamed.PageInstance;
import unnamed.ResponseResult;

/**
 * The page that downloads the AJX engine's resources. It listens to the update's result and to
 * the bundle loader, shows the progress, and when the update ends starts the AJX load of the new
 * engine, answers "call_back_info" with whether it loaded, and closes; a failed install answers
 * false. With "only_load_no_down" 2 nothing is downloaded: it loads at once.
 */
public class NativeDownLoadPage extends PageInstance
        implements AjxBundleManager.UpdateResultListener, HotUpdateManager.HotUpdateListener {

    public static final int ONLY_LOAD = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    public TextView progressView;
    private boolean ended;

    public NativeDownLoadPage() {
        AjxBundleManager manager = AjxBundleManager.getInstance();
        manager.setResultListener(this);
        manager.bundleLoader.setListener(this);
        components.add(new PageComponent<NativeDownLoadPage>(this) {
            @Override
            public void onPageCreated() {
                if (Integer.valueOf(ONLY_LOAD).equals(getArguments().get("only_load_no_down"))) {
                    end(true);
                }
            }
        });
    }

    @Override
    public View createView(Activity activity) {
        progressView = new TextView(activity);
        return progressView;
    }

    private void show(String text) {
        main.post(() -> {
            if (progressView != null) {
                progressView.setText(text);
            }
        });
    }

    /** Loads the new engine when the update worked, then answers and closes; once. */
    private void end(boolean updated) {
        main.post(() -> {
            if (ended) {
                return;
            }
            ended = true;
            if (!updated) {
                answer(false);
                return;
            }
            boolean oneApp = AppConfig.INSTANCE.isOneApp();
            AjxBundleManager.getInstance().startInit(false, oneApp, new AjxBundleManager.LoadStateCallback() {
                @Override
                public void onCancel() {
                    answer(false);
                }

                @Override
                public void onDone() {
                    answer(true);
                }
            });
        });
    }

    private void answer(boolean loaded) {
        Object callback = getArguments().get("call_back_info");
        if (callback instanceof JsFunctionCallback) {
            ((JsFunctionCallback) callback).callback(loaded);
        }
        finish();
    }

    @Override
    public void onResult(ResponseResult result, int source) {
        if (source == 4) {
            show(result.downloadedSize + "/" + result.totalSize);
        } else {
            end(source == 2);
        }
    }

    @Override
    public void onStart(long totalSize) {
        show("0/" + totalSize);
    }

    @Override
    public void onProgress(long downloadedSize, long step) {
        show(downloadedSize + "/" + step);
    }

    /** The failed bundle stays queued for the next fetchUpdate; this request ends. */
    @Override
    public void onError() {
        end(false);
    }

    @Override
    public void onCancel() {
        show("installed");
    }

    @Override
    public void onComplete() {
        end(true);
    }
}
