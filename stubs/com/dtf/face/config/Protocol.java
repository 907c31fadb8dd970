/*
 * Stand-in for the face verification SDK (com.dtf.face.config.Protocol, outside code that can't be had here): the verification protocol the server sends.
 */
package com.dtf.face.config;

public class Protocol {
    public ProtocolContent protocolContent;
}
