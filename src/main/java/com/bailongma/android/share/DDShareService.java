package com.bailongma.android.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.autonavi.minimap.ajx3.Ajx;
import com.bailongma.android.share.api.IDDShareService;
import com.bailongma.android.share.api.callback.IDdApiEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles DingTalk's share callback: a callback intent that carries a response (its error code and
 * message) goes back through IDdApiEvent.onResp and its result is delivered to the AJX side; any
 * other callback is a request and goes through onReq. Either way the screen closes.
 */
public class DDShareService implements IDDShareService {

    public static final String EXTRA_ERR_CODE = "dd_err_code";
    public static final String EXTRA_ERR_MSG = "dd_err_msg";
    /** The AJX module the share result is posted to. */
    public static final String AJX_MODULE = "ddshare";

    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity, IDdApiEvent event) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.hasExtra(EXTRA_ERR_CODE)) {
            event.onResp(activity);
        } else {
            event.onReq(activity);
        }
    }

    @Override
    public void onReq(Activity activity) {
        activity.finish();
    }

    @Override
    public void onResp(Activity activity) {
        Intent intent = activity.getIntent();
        JSONObject result = new JSONObject();
        try {
            result.put("code", intent.getIntExtra(EXTRA_ERR_CODE, 0));
            result.put("msg", intent.getStringExtra(EXTRA_ERR_MSG));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Ajx.getInstance().postModuleMessageToAjx(AJX_MODULE, result.toString());
        activity.finish();
    }

    @Override
    public void finish(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
