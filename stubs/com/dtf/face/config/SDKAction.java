/*
 * Stand-in for the face verification SDK (com.dtf.face.config.SDKAction, outside code that can't be had here): one action of the verification flow.
 */
package com.dtf.face.config;

public class SDKAction {
    public String actionName;
}
