/*
 * A callback screen passes its onCreate here. onReq and onResp handle the two kinds of callback,
 * and finish lets go of the screen.
 */
package com.bailongma.android.share.api;

import android.app.Activity;
import android.os.Bundle;

import com.bailongma.android.share.api.callback.IDdApiEvent;

public interface IDDShareService {

    void onCreate(Bundle savedInstanceState, Activity activity, IDdApiEvent event);

    void onReq(Activity activity);

    void onResp(Activity activity);

    void finish(Activity activity);
}
