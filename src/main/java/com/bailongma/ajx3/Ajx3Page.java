/*
 * Runs an AJX js page inside an AjxView. The view is made in createView and loaded from the "url"
 * argument when the page is created. After that, each lifecycle step is passed to the view by
 * name, and a back press asks the js page to go back first. Page and activity results are sent to
 * the AJX side as JSON messages. The performance tracker is told when the file starts to run and
 * when the page first shows.
 */
package com.bailongma.ajx3;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.autonavi.minimap.ajx3.Ajx;
import com.autonavi.minimap.ajx3.AjxView;

import unnamed.Ajx3PageComponent;
import unnamed.AjxPerformanceTracker;
import unnamed.PageBundle;
import unnamed.PageContract;
import unnamed.PageInstance;
import unnamed.PageType;

/**
 * A page that runs an AJX js page, given by its "url" argument, in the engine's view. Page and
 * activity results are posted to the AJX side under "ajx.page".
 */
public class Ajx3Page extends PageInstance {

    public static final String URL = "url";
    public static final String AJX_MODULE = "ajx.page";

    public AjxView ajxView;
    /**
     * False until the first resume, so markPageShow is reported once per page even though resume
     * runs each time the page comes back.
     */
    private boolean shown;

    public Ajx3Page() {
        components.add(new Ajx3PageComponent(this));
    }

    @Override
    public View createView(Activity activity) {
        ajxView = new AjxView(activity);
        return ajxView;
    }

    @Override
    public PageType getPageType() {
        return PageType.AJX3_PAGE;
    }

    /**
     * Needs createView to have run first, because ajxView is null before that; the "url" argument
     * must be a String or the cast throws.
     */
    public void handlePageCreated() {
        AjxPerformanceTracker.getInstance().markFileRunStart();
        ajxView.load((String) getArguments().get(URL));
    }

    public void handleStart() {
        ajxView.dispatchLifecycle("start");
    }

    public void resume() {
        ajxView.dispatchLifecycle("resume");
        if (!shown) {
            shown = true;
            AjxPerformanceTracker.getInstance().markPageShow();
        }
        // Unlike markPageShow, this report runs on every resume.
        AjxPerformanceTracker.getInstance().reportPageBury(ajxView);
    }

    public void pause() {
        ajxView.dispatchLifecycle("pause");
    }

    public void handleStop() {
        ajxView.dispatchLifecycle("stop");
    }

    public void handleDestroy() {
        ajxView.dispatchLifecycle("destroy");
    }

    /** The js page handles back first, going back in its own history. */
    public boolean handleBackPressed() {
        return ajxView.goBack();
    }

    public void onPageResult(int type, PageContract.ResultCode resultCode, PageBundle bundle) {
        // A null bundle goes out as a null "data" field; the result code is sent by its enum name.
        post(new JSONObject().fluentPut("event", "pageResult").fluentPut("type", type)
                .fluentPut("resultCode", resultCode.name()).fluentPut("data", bundle == null ? null : new JSONObject(bundle)));
    }

    /**
     * Only the two codes are sent; the result Intent is not passed on.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        post(new JSONObject().fluentPut("event", "activityResult").fluentPut("requestCode", requestCode)
                .fluentPut("resultCode", resultCode));
    }

    private void post(JSONObject message) {
        Ajx.getInstance().postModuleMessageToAjx(AJX_MODULE, message.toJSONString());
    }
}
