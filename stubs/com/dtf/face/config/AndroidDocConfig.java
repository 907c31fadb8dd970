/*
 * Stand-in for the face verification SDK (com.dtf.face.config.AndroidDocConfig, outside code that can't be had here): the document part of the protocol.
 */
package com.dtf.face.config;

public class AndroidDocConfig {
    public Coll coll;

    public Coll getColl() {
        return coll;
    }
}
