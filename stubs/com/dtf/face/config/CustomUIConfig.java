/*
 * Stand-in for the face verification SDK (com.dtf.face.config.CustomUIConfig, outside code that can't be had here): a custom UI text; valid when it has a message.
 */
package com.dtf.face.config;

public class CustomUIConfig {
    public String errMsg;

    public CustomUIConfig(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isValid() {
        return errMsg != null && !errMsg.isEmpty();
    }

    public String getErrMsg() {
        return errMsg;
    }
}
