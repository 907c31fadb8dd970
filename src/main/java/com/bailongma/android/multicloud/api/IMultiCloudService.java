/*
 * Maps an API key to where it is served; MultiCloudService answers null when unknown.
 */
package com.bailongma.android.multicloud.api;

import com.bailongma.android.multicloud.api.bean.ApiRequestConfig;

public interface IMultiCloudService {

    ApiRequestConfig getApiRequestConfigByKey(String key);
}
