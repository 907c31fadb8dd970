/*
 * Obtains and caches credentials for speech services: a speech token, and STS keys for offline
 * TTS, each turned into a JSON config string. Both fetch paths first decode a cached entry from
 * SpeechStore and reuse it when all fields are set and more than 300 seconds remain. Otherwise
 * they call the network and, on success, store the encoded raw response before building the
 * config. The four request methods describe a POST as JSON (url, method, signed key names,
 * optional Host header) for INetworkService.fetch. Each maps a non-200 status, an empty body, a
 * parse error or a code other than 1 to a null callback result, and otherwise passes the raw
 * "data" string.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.bailongma.android.multicloud.api.IMultiCloudService;
import com.bailongma.android.multicloud.api.bean.ApiRequestConfig;
import com.bailongma.android.network.api.INetworkService;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechTokenManager {

    /**
     * Single thread, so TTS credential lookups run one at a time off the caller's thread; network
     * replies still arrive through fetch's callback.
     */
    public final TaskExecutor ioExecutor = ExecutorFactory.wrap(Executors.newSingleThreadExecutor());

    /**
     * Encodes and decodes cached entries and supplies the app key and device id for configs.
     */
    public AppInfo appInfo = AppInfo.getInstance();

    /**
     * The holder's static field is created when InstanceHolder is first initialized, which is the
     * first call here.
     */
    public static SpeechTokenManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * A missing ticket, an unparsable one, a missing field, or an expiry within 300 seconds all
     * lead to a network request.
     */
    private void resolveTtsCredentials(ResultCallback callback, Context context) {
        // 1. 从本地缓存取 ticket 并解码
        String ticket = getTtsTicket();
        if (!TextUtils.isEmpty(ticket)) {
            StsCredentials credentials = StsCredentials.fromJson(appInfo.decode(ticket));
            // 2. 未过期则直接构造返回
            if (credentials != null && !credentials.isInvalid() && isStillValid(credentials.expireTime)) {
                callback.onResult(buildTtsConfigJson(context, credentials));

                return;
            }
        }

        // 3. 调用接口请求 STS 凭证
        requestSts(response -> handleCredentialsResponse(callback, context, response));
    }

    /**
     * The same raw string that is parsed is encoded and stored before the callback, so a later
     * decode yields JSON that fromJson can read.
     */
    private void handleTokenResponse(ResultCallback callback, Context context, String response) {
        if (response == null || response.isEmpty()) {
            callback.onResult(null);

            return;
        }

        SpeechToken speechToken = SpeechToken.fromJson(response);

        // 校验是否成功
        if (speechToken != null && !speechToken.isInvalid()) {
            saveSpeechToken(appInfo.encode(response));
            callback.onResult(buildSpeechTokenJson(context, speechToken));

        } else {
            callback.onResult(null);
        }
    }

    /**
     * Mirrors handleTokenResponse: a valid reply is encoded, stored as the TTS ticket, then turned
     * into the TTS config.
     */
    private void handleCredentialsResponse(ResultCallback callback, Context context, String response) {
        if (response == null || response.isEmpty()) {
            callback.onResult(null);

            return;
        }

        StsCredentials credentials = StsCredentials.fromJson(response);
        if (credentials != null && !credentials.isInvalid()) {
            saveTtsTicket(appInfo.encode(response));
            callback.onResult(buildTtsConfigJson(context, credentials));
        } else {
            callback.onResult(null);
        }
    }

    /**
     * Returns an empty string when nothing is stored, which fetchSpeechToken treats as a miss.
     */
    public final String getSpeechToken() {
        return SpeechStore.getInstance().getString("speech_token", "");
    }

    public void saveSpeechToken(String s) {
        SpeechStore.getInstance().putString("speech_token", s);
    }

    /**
     * The URL is domain and path joined as strings. A JSON error while building is logged, and the
     * partly built request is still sent.
     */
    public void requestSpeechToken(StringCallback callback) {
        IMultiCloudService multiCloudService = ServiceLocator.getService(IMultiCloudService.class);
        ApiRequestConfig requestConfig = multiCloudService.getApiRequestConfigByKey("NLS_GET_TOKEN");
        String fullUrl = requestConfig.getDomain() + requestConfig.getPath();
        String host = requestConfig.getHost();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("url", fullUrl);
            jsonObject.put("method", "post");

            JSONObject aosSign = new JSONObject();
            JSONArray keys = new JSONArray();
            keys.put("_yy_eid");
            keys.put("channel");

            aosSign.put("sign", keys);
            jsonObject.put("aosSign", aosSign);

            if (!TextUtils.isEmpty(host)) {
                JSONObject headers = new JSONObject();
                headers.put("Host", host);
                jsonObject.put("headers", headers);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        INetworkService networkService = ServiceLocator.getService(INetworkService.class);
        networkService.fetch(jsonObject.toString(), result -> {
            if (result.getStatusCode() != 200 || TextUtils.isEmpty(result.getResponse())) {
                callback.onResult(null);

            } else {
                try {
                    JSONObject response = new JSONObject(result.getResponse());
                    int code = response.optInt("code");
                    if (code != 1) {
                        callback.onResult(null);

                    } else {
                        // optString yields "" when "data" is absent, and handleTokenResponse turns
                        // that into a null result.
                        String data = response.optString("data");
                        callback.onResult(data);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                    callback.onResult(null);
                }
            }
        });
    }

    // 返回 true 表示距过期时间仍超过 300 秒
    public final boolean isStillValid(long expireTime) {
        // Dividing by 1000 gives seconds to match expireTime. Example: now 1000 s and expiry 1300
        // gives 1000 > 1000, which is false; expiry 1301 gives true.
        long currentTime = System.currentTimeMillis() / 1000;
        long margin = 300;
        return (expireTime - margin) > currentTime;
    }

    /**
     * Same request shape as requestSpeechToken under key TTS_GET_CREDENTIALS, and it also reports
     * each outcome to StatsReporter.
     */
    public final void requestSts(StringCallback callback) {
        IMultiCloudService cloudService = ServiceLocator.getService(IMultiCloudService.class);
        ApiRequestConfig requestConfig = cloudService.getApiRequestConfigByKey("TTS_GET_CREDENTIALS");
        String fullUrl = requestConfig.getDomain() + requestConfig.getPath();
        String host = requestConfig.getHost();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", fullUrl);
            jsonObject.put("method", "post");

            JSONObject aosSign = new JSONObject();
            JSONArray keys = new JSONArray();
            keys.put("_yy_eid");
            keys.put("channel");

            aosSign.put("sign", keys);
            jsonObject.put("aosSign", aosSign);

            if (!TextUtils.isEmpty(host)) {
                JSONObject headers = new JSONObject();
                headers.put("Host", host);
                jsonObject.put("headers", headers);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        INetworkService networkService = ServiceLocator.getService(INetworkService.class);
        networkService.fetch(jsonObject.toString(), result -> {
            if (result.getStatusCode() != 200 || TextUtils.isEmpty(result.getResponse())) {
                // On a transport failure the HTTP status and raw body are reported; after parsing,
                // the business code and msg are reported instead.
                StatsReporter.getInstance().report("requestSTS",
                        result.getStatusCode(), result.getResponse());

                callback.onResult(null);
            } else {
                try {
                    JSONObject response = new JSONObject(result.getResponse());
                    int code = response.optInt("code");
                    String msg = response.optString("msg");

                    StatsReporter.getInstance().report("requestSTS", code, msg);
                    if (code != 1) {
                        callback.onResult(null);
                    } else {
                        String data = response.optString("data");
                        callback.onResult(data);
                    }
                } catch (JSONException e) {
                    // A parse failure is logged but not reported to StatsReporter.
                    ErrorLogger.logError(e);
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Unlike the token requests, it sends a body with limitScene and a millisecond ts, and signs
     * "limitScene" and "_yy_ts".
     */
    public void requestSpeechVerify(StringCallback callback) {
        IMultiCloudService cloudService = ServiceLocator.getService(IMultiCloudService.class);
        ApiRequestConfig requestConfig = cloudService.getApiRequestConfigByKey("SPEECH_GET_VERIFY");
        String fullUrl = requestConfig.getDomain() + requestConfig.getPath();
        String host = requestConfig.getHost();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("url", fullUrl);
            jsonObject.put("method", "post");

            JSONObject body = new JSONObject();
            body.put("limitScene", "asr_transfer");
            body.put("ts", System.currentTimeMillis());

            JSONObject aosSign = new JSONObject();
            JSONArray keys = new JSONArray();
            keys.put("limitScene");
            keys.put("_yy_ts");

            aosSign.put("sign", keys);
            jsonObject.put("aosSign", aosSign);

            jsonObject.put("body", body);

            if (!TextUtils.isEmpty(host)) {
                JSONObject headers = new JSONObject();
                headers.put("Host", host);
                jsonObject.put("headers", headers);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        INetworkService networkService = ServiceLocator.getService(INetworkService.class);
        networkService.fetch(jsonObject.toString(), result -> {
            if (result.getStatusCode() != 200 || TextUtils.isEmpty(result.getResponse())) {
                callback.onResult(null);

            } else {
                try {
                    JSONObject response = new JSONObject(result.getResponse());
                    int code = response.optInt("code");
                    if (code != 1) {
                        callback.onResult(null);

                    } else {
                        String data = response.optString("data");
                        callback.onResult(data);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Returns at once. On a cache hit the callback runs on the executor thread; otherwise it runs
     * from the network callback.
     */
    public void fetchTtsCredentials(final Context context, final ResultCallback callback) {
        ioExecutor.execute(() -> resolveTtsCredentials(callback, context));
    }

    /**
     * The workspace path fills both workspace and debug_path; sdk_code and mode_type are fixed.
     */
    public final String buildTtsConfigJson(Context context, StsCredentials credentials) {
        String workspace = SpeechUtils.getWorkspace(context);
        JSONObject config = new JSONObject();
        try {
            config.put("ak_id", credentials.accessKeyId);
            config.put("ak_secret", credentials.accessKeySecret);
            config.put("sts_token", credentials.securityToken);
            config.put("app_key", appInfo.getAppKey());

            config.put("device_id", appInfo.getDeviceId());
            config.put("sdk_code", "software_nls_tts_offline");
            config.put("workspace", workspace);
            config.put("debug_path", workspace);
            config.put("mode_type", "0");
        } catch (JSONException e) {
            JsonErrorLogger.logError(e);
        }
        return config.toString();
    }

    /**
     * Callers pass the already encoded response.
     */
    public void saveTtsTicket(String s) {
        SpeechStore.getInstance().putString("tts_ticket", s);
    }

    public final String getTtsTicket() {
        return SpeechStore.getInstance().getString("tts_ticket", "");
    }

    /**
     * Unlike fetchTtsCredentials, the cache check runs on the calling thread, so a hit invokes the
     * callback before this returns.
     */
    public void fetchSpeechToken(final Context context, final ResultCallback callback) {
        String response = getSpeechToken();
        if (!TextUtils.isEmpty(response)) {
            SpeechToken speechToken = SpeechToken.fromJson(appInfo.decode(response));
            if (speechToken != null && !speechToken.isInvalid() && isStillValid(speechToken.expireTime)) {
                callback.onResult(buildSpeechTokenJson(context, speechToken));
                return;
            }
        }

        requestSpeechToken(result -> handleTokenResponse(callback, context, result));
    }

    /**
     * Only the token value is taken from the SpeechToken; the other fields come from appInfo and
     * the workspace.
     */
    public final String buildSpeechTokenJson(final Context context, final SpeechToken speechToken) {
        String workspace = SpeechUtils.getWorkspace(context);
        JSONObject config = new JSONObject();
        try {
            config.put("token", speechToken.token);
            config.put("app_key", appInfo.getAppKey());

            config.put("device_id", appInfo.getDeviceId());
            config.put("workspace", workspace);
        } catch (JSONException e) {
            JsonErrorLogger.logError(e);
        }
        return config.toString();
    }

    /**
     * Builds the same body and signed keys as requestSpeechVerify, under key SPEECH_REQUEST_COUNT.
     */
    public void requestSpeechRequestCount(StringCallback callback) {
        IMultiCloudService cloudService = ServiceLocator.getService(IMultiCloudService.class);
        ApiRequestConfig requestConfig = cloudService.getApiRequestConfigByKey("SPEECH_REQUEST_COUNT");
        String fullUrl = requestConfig.getDomain() + requestConfig.getPath();
        String host = requestConfig.getHost();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("url", fullUrl);
            jsonObject.put("method", "post");

            JSONObject body = new JSONObject();
            body.put("limitScene", "asr_transfer");
            body.put("ts", System.currentTimeMillis());

            JSONObject aosSign = new JSONObject();
            JSONArray keys = new JSONArray();
            keys.put("limitScene");
            keys.put("_yy_ts");

            aosSign.put("sign", keys);
            jsonObject.put("aosSign", aosSign);

            jsonObject.put("body", body);

            if (!TextUtils.isEmpty(host)) {
                JSONObject headers = new JSONObject();
                headers.put("Host", host);
                jsonObject.put("headers", headers);
            }
        } catch (JSONException e) {
            ErrorLogger.logException(e);
        }

        INetworkService networkService = ServiceLocator.getService(INetworkService.class);
        networkService.fetch(jsonObject.toString(), result -> {
            if (result.getStatusCode() != 200 || TextUtils.isEmpty(result.getResponse())) {
                callback.onResult(null);

            } else {
                try {
                    JSONObject response = new JSONObject(result.getResponse());
                    int code = response.optInt("code");
                    if (code != 1) {
                        callback.onResult(null);

                    } else {
                        String data = response.optString("data");
                        callback.onResult(data);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Public, so instances other than the shared one can be created.
     */
    public SpeechTokenManager() {
    }

    // ====== 数据类 ======

    public static class InstanceHolder {
        /**
         * Created once during class initialization of the holder.
         */
        public static final SpeechTokenManager INSTANCE = new SpeechTokenManager();

        public static SpeechTokenManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Holds STS keys read from stsAccessKeyId, stsAccessKeySecret and stsToken, with expiry in
     * seconds.
     */
    public static class StsCredentials {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public long expireTime;

        /**
         * Returns null only when the string is not JSON; absent fields become empty strings, which
         * isInvalid catches.
         */
        public static StsCredentials fromJson(String json) {
            try {
                JSONObject obj = new JSONObject(json);
                StsCredentials creds = new StsCredentials();
                creds.accessKeyId = obj.optString("stsAccessKeyId");
                creds.accessKeySecret = obj.optString("stsAccessKeySecret");
                creds.securityToken = obj.optString("stsToken");

                long expirationMillis = SpeechUtils.parseTimeMillis(obj.optString("expiration"));
                // Converts to seconds for isStillValid. Example: 90500 ms becomes 90 s, since integer
                // division drops the remainder.
                creds.expireTime = expirationMillis / 1000;
                return creds;
            } catch (JSONException e) {
                JsonErrorLogger.logError(e);
            }

            return null;
        }

        /**
         * Expiry is not checked here and is left to isStillValid.
         */
        public boolean isInvalid() {
            return TextUtils.isEmpty(accessKeyId) ||
                    TextUtils.isEmpty(accessKeySecret) ||
                    TextUtils.isEmpty(securityToken);
        }
    }

    /**
     * expireTime is read as-is and passed to isStillValid, which compares it as seconds.
     */
    public static class SpeechToken {
        public String token;
        public long expireTime;

        public static SpeechToken fromJson(String json) {
            try {
                JSONObject obj = new JSONObject(json);
                SpeechToken t = new SpeechToken();
                t.token = obj.optString("token");
                // optLong yields 0 when the field is absent, which isInvalid rejects.
                t.expireTime = obj.optLong("expireTime");
                return t;
            } catch (JSONException e) {
                JsonErrorLogger.logError(e);
            }
            return null;
        }

        public boolean isInvalid() {
            // A token without an expireTime counts as invalid even when the token string is set.
            return TextUtils.isEmpty(token) || expireTime == 0;
        }
    }
}
