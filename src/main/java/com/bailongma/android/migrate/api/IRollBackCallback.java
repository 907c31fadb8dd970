package com.bailongma.android.migrate.api;

/**
 * Told when AJX bundles were rolled back; gets the rollback info JSON.
 */
public interface IRollBackCallback {

    void callback(String rollbackInfoJson);
}
