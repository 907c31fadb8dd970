package com.bailongma.android.network.api;

public interface INetworkService {

    /**
     * Sends the request described by requestJson: {"url", "method", "body"?, "headers"?,
     * "aosSign": {"sign": [names of the common parameters to add]}}; the callback gets the result.
     */
    void fetch(String requestJson, Callback callback);

    interface Callback {
        void onResult(Result result);
    }
}
