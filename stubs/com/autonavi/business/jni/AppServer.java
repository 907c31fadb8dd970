/*
 * Stand-in for the app server's native library (com.autonavi.business.jni.AppServer, a native
 * library that can't be had here): it really encrypts, with AES under a key of this stand-in's own.
 */
package com.autonavi.business.jni;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    private static final SecretKeySpec KEY =
            new SecretKeySpec("stand-in-aes-key".getBytes(StandardCharsets.US_ASCII), "AES");

    public static byte[] encryptBytes(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
