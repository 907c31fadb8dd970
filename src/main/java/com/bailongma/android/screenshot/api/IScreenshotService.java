/*
 * Declares no methods, so it carries no behaviour of its own.
 */
package com.bailongma.android.screenshot.api;

public interface IScreenshotService {
}
