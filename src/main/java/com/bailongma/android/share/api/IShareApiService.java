/*
 * Gives a callback screen the DingTalk share service bound to that screen.
 */
package com.bailongma.android.share.api;

import android.app.Activity;

public interface IShareApiService {

    IDDShareService getDDShareService(Activity activity);
}
