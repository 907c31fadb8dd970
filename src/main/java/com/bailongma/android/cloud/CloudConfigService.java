package com.bailongma.android.cloud;

import android.content.Context;

import com.bailongma.android.cloud.api.ICloudConfigService;
import com.bailongma.global.AMapAppGlobal;

import org.json.JSONObject;

import java.io.InputStream;

import unnamed.ErrorLogger;
import unnamed.ServiceRegistry;
import unnamed.StreamUtils;

/**
 * The cloud config: the values received from the cloud, kept in the "cloud_config" preferences,
 * over the defaults the app ships in the asset cloud_config.json (one object, key to value).
 */
public class CloudConfigService implements ICloudConfigService {

    static final String STORE = "cloud_config";
    static final String DEFAULTS_ASSET = "cloud_config.json";

    public static void registerServices() {
        ServiceRegistry.register(ICloudConfigService.class, "CloudConfigService", CloudConfigService.class, 2500, true);
    }

    @Override
    public String getStrConfig(String key, String def) {
        Context context = AMapAppGlobal.getApplication();
        String value = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(key, null);
        if (value != null) {
            return value;
        }
        try (InputStream in = context.getAssets().open(DEFAULTS_ASSET)) {
            Object shipped = new JSONObject(StreamUtils.readString(in)).opt(key);
            return shipped == null ? def : shipped.toString();
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return def;
        }
    }
}
