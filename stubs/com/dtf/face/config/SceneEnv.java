/*
 * Stand-in for the face verification SDK (com.dtf.face.config.SceneEnv, outside code that can't be had here): the scene's environment; sysTime is the server time in ms.
 */
package com.dtf.face.config;

public class SceneEnv {
    public String sysTime;
}
