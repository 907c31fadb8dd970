/*
 * Stand-in for the AJX engine's page context (outside code): the js file a page runs and the
 * Android context it runs in.
 */
package com.autonavi.minimap.ajx3.context;

import android.content.Context;

public interface IAjxContext {

    String getJsPath();

    Context getNativeContext();
}
