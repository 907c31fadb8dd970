/*
 * Declares no methods, so it carries no behaviour of its own.
 */
package com.bailongma.android.cro.api;

public interface ICroService {
}
