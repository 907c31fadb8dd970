/*
 * Stand-in for the face verification SDK (com.dtf.face.verify.IVerifyResultCallBack, outside code that can't be had here): how a verification's result reaches its caller.
 */
package com.dtf.face.verify;

public interface IVerifyResultCallBack {
    void sendResAndExit(String code, String msg);
}
