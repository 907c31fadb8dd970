/*
 * Turns a JSON request description into an HttpURLConnection call on a TaskExecutor thread and
 * hands the caller a Result. The url is built first, with the signed parameters appended as query
 * parameters. Then the method, headers and JSON body are set, and the response or error body is
 * read as text. Any exception during the request becomes a Result with status -1 and a null body.
 * The connection is always disconnected afterwards.
 */
package com.bailongma.android.network;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bailongma.android.network.api.INetworkService;
import com.bailongma.android.network.api.Result;
import com.bailongma.global.AMapAppGlobal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import unnamed.ErrorLogger;
import unnamed.ServiceRegistry;
import unnamed.StreamUtils;
import unnamed.TaskExecutor;

/**
 * Sends the app's requests over HTTP, off the calling thread. The common parameters named under
 * aosSign.sign are added to the url: each from the body when it has it, "_yy_ts" the time in ms,
 * the others from the app's settings.
 */
public class NetworkService implements INetworkService {

    /**
     * Used as both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    public static void registerServices() {
        ServiceRegistry.register(INetworkService.class, "NetworkService", NetworkService.class, 2500, true);
    }

    @Override
    public void fetch(String requestJson, Callback callback) {
        // The callback runs on the executor's thread, not the caller's, so it must switch threads
        // itself before touching views.
        TaskExecutor.getInstance().execute(() -> callback.onResult(send(requestJson)));
    }

    private Result send(String requestJson) {
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject body = request.optJSONObject("body");
            Uri.Builder url = Uri.parse(request.getString("url")).buildUpon();
            JSONObject aosSign = request.optJSONObject("aosSign");
            JSONArray names = aosSign == null ? null : aosSign.optJSONArray("sign");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AMapAppGlobal.getApplication());
            // A missing aosSign or sign array skips the loop, and the url stays as given.
            for (int i = 0; names != null && i < names.length(); i++) {
                String name = names.getString(i);
                // The body wins first, then "_yy_ts" gets the current time, then the default
                // preferences, with "" when absent. For example, sign ["uid","_yy_ts"] with body
                // {"uid":"7"} gives ?uid=7&_yy_ts=<now in ms>.
                String value = body != null && body.has(name) ? body.getString(name)
                        : "_yy_ts".equals(name) ? String.valueOf(System.currentTimeMillis())
                        : settings.getString(name, "");
                url.appendQueryParameter(name, value);
            }
            connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The method defaults to GET, and a lower-case name such as "post" becomes "POST".
            connection.setRequestMethod(request.optString("method", "get").toUpperCase());
            JSONObject headers = request.optJSONObject("headers");
            // When headers is absent the iterator is null and the loop does not run.
            for (Iterator<String> it = headers == null ? null : headers.keys(); it != null && it.hasNext(); ) {
                String name = it.next();
                connection.setRequestProperty(name, headers.getString(name));
            }
            // The same body object that supplied signed values is also sent, UTF-8 encoded, as the
            // JSON payload.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A status of 400 or more reads the error stream; that stream can be null, which
            // leaves the response as "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = "";
            if (in != null) {
                try (InputStream stream = in) {
                    response = StreamUtils.readString(stream);
                }
            }
            return new Result(status, response);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            // A status of -1 with a null body marks that no answer came.
            return new Result(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
