package com.bailongma.android.share.api.callback;

import android.app.Activity;

/**
 * How the DD share service hands a callback's request or response back to its screen.
 */
public interface IDdApiEvent {

    void onReq(Activity activity);

    void onResp(Activity activity);
}
