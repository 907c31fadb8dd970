/*
 * Holds process-wide state for a face verification session in a lazily created singleton. Callers
 * set callbacks, UI fragment classes, tokens, ids and mode flags, and store a Protocol whose
 * nested client, doc, OSS and navigation settings are read through null-guarded getters. Some
 * getters derive values once and cache them behind sentinels: OSS expiry and near-far liveness
 * from the protocol, and the device id from a provider. reset restores these sentinels, and
 * setProtocol also clears the OSS expiry. Errors go through sendErrorCode, which logs an event and
 * hands the code to the result callback on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.dtf.face.api.IDTFragment;
import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.api.IDTUIListener;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.AndroidDocConfig;
import com.dtf.face.config.Coll;
import com.dtf.face.config.CustomUIConfig;
import com.dtf.face.config.NavigatePage;
import com.dtf.face.config.OSSConfig;
import com.dtf.face.config.Protocol;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.config.SDKAction;
import com.dtf.face.config.SceneEnv;
import com.dtf.face.config.WishConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.utils.ClientConfigUtil;
import com.dtf.face.verify.IFlowCheck;
import com.dtf.face.verify.IOcrResultCallback;
import com.dtf.face.verify.IVerifyResultCallBack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FaceVerifyManager {

    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly built
     * object to another thread.
     */
    public static volatile FaceVerifyManager instance;
    /**
     * Held weakly so the manager does not keep a caller's Context alive; getContext returns null
     * once it has been collected.
     */
    public WeakReference<Context> contextRef;
    /**
     * Always an application context, set at most once by withAppContext.
     */
    public Context appContext;
    public Protocol protocol;
    public String errorMessage;
    /**
     * 网络请求环境变量配置
     */
    public NetworkEnv networkEnv;
    public DefaultUiListener defaultUiListener = new DefaultUiListener();

    public IVerifyResultCallBack resultCallback;
    public IOcrResultCallback ocrCallback;
    public IFlowCheck flowCheck;

    public String configJson;
    public int maxRetry = 20;
    public String deviceId;
    public String bizId;
    public int timeoutSeconds = 20;
    public boolean encryptionEnabled = true;
    public IDTUIListener uiListener;
    /**
     * Set by the first getAppContext call that finds appContext unset, so Z1045 is reported once
     * per process.
     */
    public AtomicBoolean initStarted = new AtomicBoolean(false);

    public boolean localMode = false;
    public boolean reviewMode = false;
    public String verifyScene;
    public JSONObject extraParams;
    public Map<String, String> extraMap = new HashMap<>();

    public boolean previewMode = false;
    public Class<? extends IDTLoadingFragment> loadingFragment;
    public Class<? extends IDTFragment> livenessFragment;
    public Class<? extends IDTFragment> resultFragment;
    public Class<? extends IDTFragment> verifyFragment;
    /**
     * Tri-state cache for isNearFarLiveness: -1 means not yet decided, 0 means no and 1 means yes.
     */
    public int nearFarState = -1;
    public String certifyId;
    public String transactionId = "";
    public String sessionToken;
    public String guardToken;

    public String certifyType = "0";

    public boolean autoUpload = false;
    public OSSConfig ossConfig;
    public WishConfig wishConfig;
    public Class nextActivity;
    /**
     * Expiry in seconds, with -1 meaning not computed; cleared by setProtocol and reset.
     */
    public long ossExpires = -1;
    public boolean cloudMode;
    public String faceType = "0";

    public String bucketName;

    public boolean silent;
    public boolean guideDone;
    public String bizScene = "";

    /**
     * Zero means unset; setStartTimeOnce fills it only while it is zero.
     */
    public long startTime = 0;

    public String lastErrorCode = "0";
    public String channel = "ant";


    /**
     * Double-checked locking: the unlocked check skips the monitor once the instance exists, and
     * the second check inside the lock stops two racing threads from each creating one.
     */
    public static FaceVerifyManager getInstance() {
        if (instance == null) {
            synchronized (FaceVerifyManager.class) {
                if (instance == null) {
                    instance = new FaceVerifyManager();
                }
            }
        }
        return instance;
    }

    public AndroidClientConfig getClientConfig() {
        return protocol != null && protocol.protocolContent != null
                ? protocol.protocolContent.androidClientConfig : null;
    }

    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * The old reference is cleared before it is replaced, so a previous Context is no longer
     * reachable through it.
     */
    public void setContext(Context context) {
        if (contextRef != null) {
            contextRef.clear();
        }
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Resolves a display message for an error code. Any "VerifyError|" text is removed first.
     * Caller overrides in extraMap win; otherwise the bundled asset JSON is searched for the exact
     * key and then for key plus "-Android". Example: "VerifyError|X" becomes "X", and if the asset
     * maps X to "msg" the result is "msg" followed by "X" in brackets. Null comes back if nothing
     * matches or the asset cannot be read or parsed.
     */
    public String resolveErrorMessage(String reason) {
        if (reason.startsWith("VerifyError|")) {
            reason = reason.replace("VerifyError|", "");
        }
        String originMessage;
        originMessage = FaceVerifyManager.getInstance().getExtra(reason);
        if (!TextUtils.isEmpty(originMessage)) {
            return originMessage;
        } else {
            try {
                final JSONObject object = JSON.parseObject(StreamUtils.readString(
                        appContext.getResources().getAssets().open("dtf_code_config.json")));

                if (object.containsKey(reason)) {
                    String text = object.getString(reason);
                    originMessage = text + "（" + reason + ")";
                } else if (object.containsKey(reason + "-Android")) {
                    String text = object.getString(reason + "-Android");
                    originMessage = text + "（" + reason + ")";
                } else {
                    // No entry under either key: the miss is logged and originMessage stays null.
                    RecordService.getInstance().recordEvent(4,
                            "errConfigParseError", "msg",
                            reason + "'s reason is not exist.");
                }
            } catch (Throwable ae) {
            }
            return originMessage;
        }
    }

    /**
     * 上报错误码,并在主线程通过结果回调返回并退出
     */
    public void sendErrorCode(String errorCode, String message) {
        // Z1040 gets extra handling with the app context before anything is reported.
        // getAppContext can itself call sendErrorCode with Z1045, but only once, because
        // initStarted stops it repeating.
        if ("Z1040".equals(errorCode)) {
            ErrorCodeHelper.handle(getInstance().getAppContext());
        }
        // 优先埋点
        RecordService.getInstance().recordEvent(2, "sendErrorCode", "errCode",
                errorCode);
        // The event is recorded before the callback runs, and it is flushed now when file logging
        // is off, since the callback may end the flow.
        if (!RecordService.NEED_FILE_LOG) {
            RecordService.getInstance().flush(true);
        }
        // Off the main thread, delivery is posted to the main looper and resultCallback is read
        // only when the runnable runs. On the main thread it is read once and called at once.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (resultCallback != null) {
                        resultCallback.sendResAndExit(errorCode, message);
                    }
                }
            });
        } else {
            IVerifyResultCallBack callback = resultCallback;
            if (callback != null) {
                callback.sendResAndExit(errorCode, message);
            }
        }
    }

    public NetworkEnv getNetworkEnv() {
        return networkEnv;
    }

    public void setNetworkEnv(NetworkEnv networkEnv) {
        this.networkEnv = networkEnv;
    }

    /**
     * Hands the step change to the registered IFlowCheck and returns its answer; returns false
     * when none is set.
     */
    public boolean proceedToNextFlow(Context callingContext, String actionName, String nextActionName, Map<String, Object> params) {
        if (flowCheck != null) {
            return flowCheck.gotoNextFlow(callingContext, actionName, nextActionName, params);
        } else {
            return false;
        }
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * An explicitly set OSSConfig takes precedence. Otherwise the protocol's dtOSSConfig is used
     * and its bucket name copied into bucketName. Returns null, leaving bucketName as it was, when
     * neither exists.
     */
    public OSSConfig resolveOssConfig() {
        if (ossConfig != null) {
            return ossConfig;
        }
        OSSConfig ossConfigFromProtocol = getOssConfigFromProtocol();
        if (ossConfigFromProtocol != null) {
            bucketName = ossConfigFromProtocol.BucketName;
        }
        return ossConfigFromProtocol;
    }

    public boolean checkCertifyExpiredDefault(String expected, String extra, long actualTime) {
        return checkCertifyExpired(expected, extra, actualTime, null);
    }

    /**
     * Reports expiry when a non-empty id differs, ignoring case, from the current certifyId, and
     * logs the action, cost and type (or "NULL"). An empty id never counts as expired; "abc"
     * against "ABC" is not expired. A null current certifyId makes any non-empty id expired.
     */
    public boolean checkCertifyExpired(String newCertifyId, String extra, long actualTime, String certifyType) {
        if (!TextUtils.isEmpty(newCertifyId) && !newCertifyId.equalsIgnoreCase(getCertifyId())) {
            RecordService.getInstance().recordEvent(4, "expiredCertification", "certifyId", newCertifyId,
                    "actionName", extra, "cost", String.valueOf(actualTime), "errMsg", TextUtils.isEmpty(certifyType) ? "NULL" : certifyType);
            return true;
        }
        return false;
    }

    /**
     * Merges into the lazily created object, so a later key overwrites the same earlier key.
     */
    public void putExtraParams(JSONObject jsonObject) {
        if (extraParams == null) {
            extraParams = new JSONObject();
        }
        extraParams.putAll(jsonObject);
    }

    public JSONObject getExtraParams() {
        return extraParams;
    }

    public boolean getAutoUpload() {
        return autoUpload;
    }

    public void setAutoUpload(boolean autoUpload) {
        this.autoUpload = autoUpload;
    }

    public boolean getCloudMode() {
        return cloudMode;
    }

    public void setCloudMode(boolean cloudMode) {
        this.cloudMode = cloudMode;
    }

    public boolean getEncryptionEnabled() {
        return encryptionEnabled;
    }

    public boolean getLocalMode() {
        return localMode;
    }

    /**
     * True when either local mode or review mode is on.
     */
    public boolean isLocalOrReview() {
        return localMode || isReviewMode();
    }

    public boolean getGuideDone() {
        return guideDone;
    }

    public void setGuideDone(boolean guideDone) {
        this.guideDone = guideDone;
    }

    public void setLocalMode(boolean localMode) {
        this.localMode = localMode;
    }

    public boolean isReviewMode() {
        return reviewMode;
    }

    public boolean getSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }


    public ProtocolContent getProtocolContent() {
        return this.protocol != null ? this.protocol.protocolContent : null;
    }


    public AndroidDocConfig getDocConfigValue() {
        return protocol != null && protocol.protocolContent != null && protocol.protocolContent.docConfig != null ? protocol.protocolContent.docConfig : null;
    }

    /**
     * 证件采集方式是否为NFC
     */
    public boolean isNfcDoc() {
        // NFC collection only when the doc config's collection opType is exactly "NFC",
        // case-sensitive; any missing level gives false.
        return protocol != null && protocol.protocolContent != null && protocol.protocolContent.docConfig != null
                && protocol.protocolContent.docConfig.getColl() != null && "NFC".equals(protocol.protocolContent.docConfig.getColl().opType);
    }

    public WishConfig getWishConfig() {
        return wishConfig;
    }

    public void setWishConfig(WishConfig wishConfig) {
        // A non-null wish config resets the custom UI configs before it is stored; null just
        // clears the field.
        if (wishConfig != null) {
            CustomUiConfigs.reset();
        }
        this.wishConfig = wishConfig;
    }

    public Class getNextActivity() {
        return nextActivity;
    }

    public void setNextActivity(Class nextActivity) {
        this.nextActivity = nextActivity;
    }

    /**
     * Non-positive values are ignored, so the timeout keeps its previous value (20 by default).
     */
    public void setTimeoutSeconds(int timeoutSeconds) {
        if (timeoutSeconds > 0) {
            this.timeoutSeconds = timeoutSeconds;
        }
    }

    public String getLastErrorCode() {
        return lastErrorCode;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Fetched lazily and cached; withDeviceId can preset it, and reset clears it so the next call
     * fetches again.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = DeviceIdProvider.getDeviceId();
        }
        return deviceId;
    }

    public OSSConfig getOssConfig() {
        return ossConfig;
    }

    /**
     * The config must not be null, since BucketName is read before it is stored.
     */
    public void setOssConfig(OSSConfig ossConfig) {
        this.bucketName = ossConfig.BucketName;
        this.ossConfig = ossConfig;
    }

    /**
     * Looks only at the explicitly set config, not at the protocol's dtOSSConfig.
     */
    public boolean isOssEnabled() {
        return ossConfig != null && ossConfig.useOSSAsPossible;
    }

    public FaceVerifyManager setOcrCallback(IOcrResultCallback ocrCallback) {
        this.ocrCallback = ocrCallback;
        return this;
    }

    public IOcrResultCallback getOcrCallback() {
        return ocrCallback;
    }

    public FaceVerifyManager withResultCallback(IVerifyResultCallBack verifyResultCallBack) {
        this.resultCallback = verifyResultCallBack;
        return this;
    }

    public FaceVerifyManager withFlowCheck(IFlowCheck flowCheck) {
        this.flowCheck = flowCheck;
        return this;
    }


    public String getFaceType() {
        return faceType;
    }

    public void setFaceType(String faceType) {
        this.faceType = faceType;
    }

    public boolean getPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /**
     * Once computed, the expiry is returned unchanged. Otherwise it is derived from the scene
     * sysTime in milliseconds: converted to seconds plus 15 minutes. Example: sysTime "5000" gives
     * 5 + 900 = 905. A zero or unparseable sysTime is logged and -1 stays, so the next call tries
     * again.
     */
    public long getOssExpires() {
        if (ossExpires != -1) {
            return ossExpires;
        }
        final AndroidClientConfig clientConfig = getClientConfig();
        if (clientConfig != null) {
            final SceneEnv sceneEnv = clientConfig.getSceneEnv();
            if (sceneEnv != null) {
                try {
                    final long sysTime = Long.parseLong(sceneEnv.sysTime);
                    if (sysTime != 0) {
                        this.ossExpires = (sysTime / 1000) + 15 * 60;
                    } else {
                        RecordService.getInstance().recordEvent(3, "ossExpiresException", "errMsg",
                                "sysTime is null");
                    }
                } catch (Throwable e) {
                    RecordService.getInstance().recordEvent(3, "ossExpiresException", "errMsg",
                            RecordService.getStackTraceString(e));
                }
            }
        }
        return ossExpires;
    }


    public void setUiListener(IDTUIListener listener) {
        uiListener = listener;
    }

    public IDTUIListener getUiListener() {
        return uiListener;
    }

    public void setVerifyScene(String verifyScene) {
        this.verifyScene = verifyScene;
    }

    public String getVerifyScene() {
        return verifyScene;
    }

    /**
     * Writes into the client config's suitable map; has no effect before a protocol with client
     * config is set.
     */
    public void setSuitableType(String type) {
        final AndroidClientConfig clientConfig = getClientConfig();
        if (clientConfig != null) {
            clientConfig.suitable.put("suitableType", type);
        }
    }

    /**
     * True if any SDK action is named "ocr", ignoring case; false with no config or an empty list.
     */
    public boolean hasOcrAction() {
        AndroidClientConfig clientConfig = getClientConfig();
        if (clientConfig == null) {
            return false;
        }
        final ArrayList<SDKAction> sdkActionList = clientConfig.getSdkActionList();
        if (sdkActionList != null && sdkActionList.size() > 0) {
            for (SDKAction sdkAction : sdkActionList) {
                if ("ocr".equalsIgnoreCase(sdkAction.actionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to "0" when there is no client config or no suitableType entry.
     */
    public String getSuitableType() {
        AndroidClientConfig clientConfig = getClientConfig();
        final HashMap<String, String> suitable = clientConfig != null ? clientConfig.suitable : null;
        if (suitable != null && suitable.containsKey("suitableType")) {
            return clientConfig.suitable.get("suitableType");
        }
        return "0";
    }

    /**
     * A non-null custom liveness fragment is logged with its class name.
     */
    public void setLivenessFragment(Class<? extends IDTFragment> livenessFragment) {
        this.livenessFragment = livenessFragment;
        if (this.livenessFragment != null) {
            RecordService.getInstance().recordEvent(2, "customContent", "type",
                    "liveness", "msg", this.livenessFragment.getName());
        }
    }

    /**
     * A non-null custom loading fragment is logged as a "guide" custom content event with its
     * class name.
     */
    public FaceVerifyManager withLoadingFragment(Class<? extends IDTLoadingFragment> loadingFragment) {
        this.loadingFragment = loadingFragment;
        if (this.loadingFragment != null) {
            RecordService.getInstance().recordEvent(2, "customContent", "type",
                    "guide", "msg", this.loadingFragment.getName());
        }
        return this;
    }

    public Class<? extends IDTLoadingFragment> getLoadingFragment() {
        return loadingFragment;
    }

    public Class<? extends IDTFragment> getLivenessFragment() {
        return livenessFragment;
    }

    public Class<? extends IDTFragment> getResultFragment() {
        return resultFragment;
    }

    public void setVerifyFragment(Class<? extends IDTFragment> verifyFragment) {
        this.verifyFragment = verifyFragment;
    }

    public Class<? extends IDTFragment> getVerifyFragment() {
        return verifyFragment;
    }

    public FaceVerifyManager withConfigJson(String configJson) {
        this.configJson = configJson;
        return this;
    }

    /**
     * Non-positive values are ignored, keeping the previous limit (20 by default).
     */
    public void setMaxRetry(int maxRetry) {
        if (maxRetry > 0) {
            this.maxRetry = maxRetry;
        }
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public FaceVerifyManager withDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public IDTUIListener getDefaultUiListener() {
        return defaultUiListener;
    }

    public boolean isAntChannel() {
        return channel.equals("ant");
    }

    /**
     * Reading the config JSON first writes the current guard token into it, so the returned string
     * carries that token.
     */
    public String getConfigJson() {
        refreshGuardToken();
        return configJson;
    }

    /**
     * The OSS expiry is cleared so it is recomputed from the new protocol's sysTime.
     * FaceDataFrameInfo.info_cache takes the client config token when it is non-empty and the
     * content-level token otherwise; a null protocol or content leaves it as it was.
     */
    public void setProtocol(Protocol protocol) {
        this.ossExpires = -1;
        this.protocol = protocol;
        if (protocol != null && protocol.protocolContent != null) {
            if (protocol.protocolContent.androidClientConfig != null && !TextUtils
                    .isEmpty(protocol.protocolContent.androidClientConfig.token)) {

                FaceDataFrameInfo.info_cache = this.protocol.protocolContent.androidClientConfig.token;
            } else {
                FaceDataFrameInfo.info_cache = this.protocol.protocolContent.token;
            }
        }

        // 根据配置更新简易标志检测开关
        applySimpleFlags();
    }


    /**
     * True only when the client config's ui value equals 993.
     */
    public boolean isSpecialUi() {
        AndroidClientConfig clientConfig = getClientConfig();
        return clientConfig != null
                && clientConfig.getUi() == 993;
    }

    /**
     * Logs the request type and returns the error message from the custom UI config for this type
     * and key.
     */
    public String getCustomErrorMessage(int type, String key) {
        RecordService.getInstance().recordEvent(2, "customContent", "type", "ui", "paramType", String.valueOf(type));
        final CustomUIConfig customUIConfig = CustomUiConfigs.getConfig(type, key);
        customUIConfig.isValid();
        return customUIConfig.getErrMsg();
    }

    public void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Null keys are dropped; the values stored here override asset lookups in resolveErrorMessage.
     */
    public void putExtra(String key, String value) {
        if (key != null) {
            extraMap.put(key, value);
        }
    }

    public String getExtra(String key) {
        return extraMap.get(key);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Only the first call after construction or reset takes effect; passing 0 leaves it open for a
     * later call.
     */
    public void setStartTimeOnce(long startTime) {
        if (this.startTime == 0) {
            this.startTime = startTime;
        }
    }


    /**
     * The decision is cached after the first call that finds an algorithm block. It is yes only
     * when liveness_combination contains "NearFarLiveness". With no client config or algorithm the
     * state stays -1 and the check runs again on the next call.
     */
    public boolean isNearFarLiveness() {
        if (nearFarState == -1) {
            AndroidClientConfig clientConfig = FaceVerifyManager.getInstance().getClientConfig();
            if (clientConfig != null) {
                final JSONObject algorithm = clientConfig.getAlgorithm();
                if (algorithm != null) {
                    final JSONArray livenessCombination = algorithm.getJSONArray("liveness_combination");
                    if (livenessCombination != null && livenessCombination.contains("NearFarLiveness")) {
                        nearFarState = 1;
                    } else {
                        nearFarState = 0;
                    }
                }
            }
        }
        return nearFarState == 1;
    }

    /**
     * Clears per-session state so the singleton can serve the next verification. Fields not
     * handled here keep their values, among them protocol, appContext, configJson, guardToken,
     * bizId, channel, timeoutSeconds, maxRetry and encryptionEnabled.
     */
    public void reset() {
        flowCheck = null;
        ocrCallback = null;
        resultCallback = null;
        uiListener = null;
        deviceId = null;
        extraParams = null;
        loadingFragment = null;
        livenessFragment = null;
        wishConfig = null;
        CustomUiConfigs.reset();
        extraMap.clear();
        try {
            if (contextRef != null) {
                contextRef.clear();
            }
        } catch (Throwable ae) {
        }
        ClientConfigUtil.o0o00();
        reviewMode = false;
        previewMode = false;
        certifyId = "";
        // Sentinels go back to "not computed" so the next session derives them from its own
        // protocol.
        nearFarState = -1;
        ossExpires = -1;
        sessionToken = null;
        bizScene = "";
        lastErrorCode = "0";
        faceType = "0";
        certifyType = "0";
        startTime = 0;
        ossConfig = null;
    }

    /**
     * When no app context is set yet, one is taken from AppContextHolder, and on the first such
     * call Z1045 is sent through sendErrorCode.
     */
    public Context getAppContext() {
        if (appContext == null) {
            withAppContext(AppContextHolder.getInstance().getContext());
            if (!initStarted.getAndSet(true)) {
                sendErrorCode("Z1045", null);
            }
        }
        return appContext;
    }


    /**
     * Only the first non-null context is kept, as its application context; later calls leave it
     * unchanged.
     */
    public FaceVerifyManager withAppContext(Context appContext) {
        if (this.appContext == null && appContext != null) {
            this.appContext = appContext.getApplicationContext();
        }
        return this;
    }


    public String getBucketName() {
        return bucketName;
    }

    public String getCertifyId() {
        return certifyId;
    }

    public void setCertifyId(String certifyId) {
        this.certifyId = certifyId;
    }

    public String getCertifyType() {
        return certifyType;
    }

    public void setCertifyType(String certifyType) {
        this.certifyType = certifyType;
    }

    /**
     * A non-empty token persisted for the current certifyId replaces the cached one. Otherwise the
     * previously cached token, possibly null, is returned.
     */
    public String loadGuardToken() {
        String persisted = GuardTokenStore.getToken(certifyId);
        if (persisted != null && !persisted.isEmpty()) {
            guardToken = persisted;
        }
        return guardToken;
    }

    public String getGuardToken() {
        guardToken = loadGuardToken();
        return guardToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Writes the current guard token into configJson under "guardToken". If configJson is empty or
     * cannot be parsed it is left unchanged, but the token is still returned.
     */
    public String refreshGuardToken() {
        String token = getGuardToken();
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject object = JSON.parseObject(configJson);
                object.put("guardToken", token);
                configJson = object.toJSONString();
            } catch (Throwable t) {
            }
        }
        return token;
    }

    /**
     * An empty scene is replaced by "init" and stored, so later calls return "init" until it is
     * set again.
     */
    public String getBizScene() {
        if (TextUtils.isEmpty(bizScene)) {
            bizScene = "init";
        }
        return bizScene;
    }

    public void setBizScene(String bizScene) {
        this.bizScene = bizScene;
    }

    /**
     * A positive configured limit is raised to at least 10: 4 gives 10, 25 gives 25. A missing or
     * non-positive limit gives 30.
     */
    public int getCaptureFrameLimit() {
        AndroidClientConfig clientConfig = getClientConfig();
        if (clientConfig != null) {
            Coll coll = clientConfig.getColl();
            if (coll != null) {
                final int captureFrameLimit = coll.getCaptureFrameLimit();
                if (captureFrameLimit > 0) {
                    return Math.max(captureFrameLimit, 10);
                }
            }
        }
        return 30;
    }

    public FaceVerifyManager withReviewMode(boolean reviewMode) {
        this.reviewMode = reviewMode;
        return this;
    }


    public AndroidDocConfig getDocConfig() {
        return protocol != null && protocol.protocolContent != null
                ? protocol.protocolContent.docConfig : null;
    }

    public OSSConfig getOssConfigFromProtocol() {
        return protocol != null && protocol.protocolContent != null
                ? protocol.protocolContent.dtOSSConfig : null;
    }

    /**
     * The solution config's navi takes precedence, and the Android client config's navi is used
     * only when that is absent.
     */
    public NavigatePage getNavigatePage() {
        NavigatePage navi = null;
        final Protocol protocol = this.protocol;
        if (protocol != null && protocol.protocolContent != null) {
            if (protocol.protocolContent.solutionConfig != null) {
                navi = protocol.protocolContent.solutionConfig.navi;
            }
            if (navi == null && protocol.protocolContent.androidClientConfig != null) {
                navi = protocol.protocolContent.androidClientConfig.getNavi();
            }
        }
        return navi;
    }

    /**
     * Encryption is the inverse of encryptionDegrade; without an upload config the current setting
     * stays.
     */
    public void applyUploadConfig() {
        AndroidClientConfig clientConfig = getClientConfig();
        if (clientConfig != null && clientConfig.getUpload() != null) {
            encryptionEnabled = !clientConfig.getUpload().encryptionDegrade;
        }
    }

    /**
     * Simple flag detection is turned off only when the client config has an "enable" key set to
     * false. No client config, no simpleFlags or no enable key all leave it on.
     */
    public void applySimpleFlags() {
        AndroidClientConfig clientConfig = getClientConfig();
        if (clientConfig == null) {
            SgomInfoManager.setSimpleFlagsDetect(true);
            return;
        }
        JSONObject simpleFlags = clientConfig.getSimpleFlags();
        if (simpleFlags != null && simpleFlags.containsKey("enable") && !simpleFlags.getBooleanValue("enable")) {
            SgomInfoManager.setSimpleFlagsDetect(false);
            return;
        }
        SgomInfoManager.setSimpleFlagsDetect(true);
    }


    public String getBizId() {
        return bizId;
    }

    /**
     * Changing the channel also resets the log file path in RecordService.
     */
    public void setChannel(String channel) {
        this.channel = channel;
        RecordService.getInstance().resetLogFilePath();
    }
}
