/*
 * Stand-in for the AJX engine's JS function handle (outside code): calling it answers the js side.
 */
package com.autonavi.minimap.ajx3.core;

public interface JsFunctionCallback {

    void callback(Object... args);
}
