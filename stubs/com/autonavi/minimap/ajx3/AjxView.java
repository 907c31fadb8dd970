/*
 * Stand-in for the AJX engine's page view (a renderer and JS engine that can't be had here). Plain:
 * it shows the url of the js page it runs as text, keeps the urls it has loaded as its history and
 * the last lifecycle state it was told.
 */
package com.autonavi.minimap.ajx3;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.autonavi.minimap.ajx3.context.IAjxContext;

import java.util.ArrayList;
import java.util.List;

public class AjxView extends FrameLayout implements IAjxContext {

    public final List<String> history = new ArrayList<>();
    public String state = "";
    private final TextView text;

    public AjxView(Context context) {
        super(context);
        text = new TextView(context);
        addView(text);
    }

    public void load(String url) {
        history.add(url);
        text.setText(url);
    }

    /** Goes back in the page's history; false when there is nothing to go back to. */
    public boolean goBack() {
        if (history.size() < 2) {
            return false;
        }
        history.remove(history.size() - 1);
        text.setText(getJsPath());
        return true;
    }

    public void dispatchLifecycle(String state) {
        this.state = state;
    }

    @Override
    public String getJsPath() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    @Override
    public Context getNativeContext() {
        return getContext();
    }
}
