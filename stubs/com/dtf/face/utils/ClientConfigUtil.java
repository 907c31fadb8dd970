/*
 * Stand-in for the face verification SDK (com.dtf.face.utils.ClientConfigUtil, outside code that can't be had here): the SDK's client config helper; the app calls only its reset, which has nothing to clear here.
 */
package com.dtf.face.utils;

public class ClientConfigUtil {

    public static void o0o00() {
    }
}
