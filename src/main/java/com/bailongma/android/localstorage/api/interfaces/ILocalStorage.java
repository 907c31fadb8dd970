package com.bailongma.android.localstorage.api.interfaces;

import android.content.SharedPreferences;

/**
 * The app's local key-value storage: SharedPreferences that can also be written directly.
 */
public interface ILocalStorage extends SharedPreferences {

    void putString(String key, String value);
}
