/*
 * Stand-in for the face verification SDK (com.dtf.face.api.IDTFragment, outside code that can't be had here): a type the app names.
 */
package com.dtf.face.api;

public interface IDTFragment {
}
