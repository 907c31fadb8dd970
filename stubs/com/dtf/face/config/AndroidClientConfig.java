/*
 * Stand-in for the face verification SDK (com.dtf.face.config.AndroidClientConfig, outside code that can't be had here): the protocol's client config, a plain data class.
 */
package com.dtf.face.config;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class AndroidClientConfig {
    public HashMap<String, String> suitable = new HashMap<>();
    public String token;
    public SceneEnv sceneEnv;
    public ArrayList<SDKAction> sdkActionList;
    public int ui;
    public JSONObject algorithm;
    public Coll coll;
    public NavigatePage navi;
    public Upload upload;
    public JSONObject simpleFlags;

    public SceneEnv getSceneEnv() {
        return sceneEnv;
    }

    public ArrayList<SDKAction> getSdkActionList() {
        return sdkActionList;
    }

    public int getUi() {
        return ui;
    }

    public JSONObject getAlgorithm() {
        return algorithm;
    }

    public Coll getColl() {
        return coll;
    }

    public NavigatePage getNavi() {
        return navi;
    }

    public Upload getUpload() {
        return upload;
    }

    public JSONObject getSimpleFlags() {
        return simpleFlags;
    }

    public static class Upload {
        public boolean encryptionDegrade;
    }
}
