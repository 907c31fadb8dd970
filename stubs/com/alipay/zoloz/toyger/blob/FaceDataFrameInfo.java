/*
 * Stand-in for the face verification SDK (com.alipay.zoloz.toyger.blob.FaceDataFrameInfo, outside code that can't be had here): the shared token cache of the face frames.
 */
package com.alipay.zoloz.toyger.blob;

public class FaceDataFrameInfo {

    public static String info_cache;
}
