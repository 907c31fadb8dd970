/*
 * Stand-in for the face verification SDK (com.dtf.face.verify.IOcrResultCallback, outside code that can't be had here): a callback the app names only.
 */
package com.dtf.face.verify;

public interface IOcrResultCallback {
}
