package com.bailongma.android.multicloud;

import android.content.Context;

import com.bailongma.android.multicloud.api.IMultiCloudService;
import com.bailongma.android.multicloud.api.bean.ApiRequestConfig;
import com.bailongma.global.AMapAppGlobal;

import org.json.JSONObject;

import java.io.InputStream;

import unnamed.ErrorLogger;
import unnamed.ServiceRegistry;
import unnamed.StreamUtils;

/**
 * Where each cloud API is served, from the settings file multicloud.json the app ships:
 * {"domain", "apis": {KEY: {"path", "host"?}}}. The "domain" setting in the "multicloud"
 * preferences, when set, takes the place of the shipped domain.
 */
public class MultiCloudService implements IMultiCloudService {

    public static final String SETTINGS = "multicloud";
    public static final String DOMAIN = "domain";

    public static void registerServices() {
        ServiceRegistry.register(IMultiCloudService.class, "MultiCloudService", MultiCloudService.class, 2500, true);
    }

    @Override
    public ApiRequestConfig getApiRequestConfigByKey(String key) {
        Context context = AMapAppGlobal.getApplication();
        try (InputStream in = context.getAssets().open(SETTINGS + ".json")) {
            JSONObject settings = new JSONObject(StreamUtils.readString(in));
            JSONObject api = settings.getJSONObject("apis").optJSONObject(key);
            if (api == null) {
                return null;
            }
            String domain = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                    .getString(DOMAIN, settings.getString(DOMAIN));
            return new ApiRequestConfig(domain, api.getString("path"), api.optString("host"));
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return null;
        }
    }
}
