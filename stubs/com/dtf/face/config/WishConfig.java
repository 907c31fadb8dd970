/*
 * Stand-in for the face verification SDK (com.dtf.face.config.WishConfig, outside code that can't be had here): a config the app names only.
 */
package com.dtf.face.config;

public class WishConfig {
}
