/*
 * Stand-in for the face verification SDK (com.dtf.face.network.model.NetworkEnv, outside code that can't be had here): the network environment of the SDK's requests, named by the app only.
 */
package com.dtf.face.network.model;

public class NetworkEnv {
}
