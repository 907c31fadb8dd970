/*
 * Looks up a string setting by key, answering def when none is found.
 */
package com.bailongma.android.cloud.api;

public interface ICloudConfigService {

    String getStrConfig(String key, String def);
}
