/*
 * Stand-in for the face verification SDK (com.alipay.zoloz.toyger.SgomInfoManager, outside code that can't be had here): keeps the simple-flags detection switch.
 */
package com.alipay.zoloz.toyger;

public class SgomInfoManager {

    public static boolean simpleFlagsDetect = true;

    public static void setSimpleFlagsDetect(boolean detect) {
        simpleFlagsDetect = detect;
    }
}
