/*
 * Stand-in for the face verification SDK (com.dtf.face.config.NavigatePage, outside code that can't be had here): the page a verification navigates to; the app names it only.
 */
package com.dtf.face.config;

public class NavigatePage {
}
