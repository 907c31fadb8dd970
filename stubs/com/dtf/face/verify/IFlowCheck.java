/*
 * Stand-in for the face verification SDK (com.dtf.face.verify.IFlowCheck, outside code that can't be had here): decides whether the flow goes on to its next step.
 */
package com.dtf.face.verify;

import android.content.Context;

import java.util.Map;

public interface IFlowCheck {
    boolean gotoNextFlow(Context context, String actionName, String nextActionName, Map<String, Object> params);
}
