package com.talrobex.dualspaceprox.network;

import android.content.Context;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.pkgmgr.startup.StartupMonitor;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends {@link ApiRequest}s to the app's API server: POST of the request's JSON payload to the
 * base URL (string resource api_base_url) plus the method name, off the main thread. The reply is
 * handed to {@link ApiRequest#onResult} on the main thread; a connection failure gives
 * onResult(false, null).
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private static volatile NetworkManager instance;

    /** The current start's monitor (the splash registers one per start). */
    private volatile StartupMonitor startupMonitor;
    private volatile String baseUrl;

    public static NetworkManager getInstance() {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    public void registerMonitor(StartupMonitor monitor) {
        startupMonitor = monitor;
    }

    /** Points the calls at another server (tests use a loopback port of their own). */
    void setBaseUrl(String url) {
        baseUrl = url;
    }

    String getBaseUrl() {
        if (baseUrl == null) {
            Context context = ContextHolder.getContext();
            baseUrl = context.getString(R.string.api_base_url);
        }
        return baseUrl;
    }

    public void send(final ApiRequest request) {
        if (request == null) {
            return;
        }
        final String url = getBaseUrl() + request.getMethodName();
        final JSONObject payload = request.buildPayload();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject reply = post(url, payload);
                final boolean success = reply != null && reply.optInt("errno", -1) == 0;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        request.onResult(success, reply);
                    }
                });
            }
        });
    }

    /** The parsed reply, or null on a connection, HTTP or JSON failure. */
    private static JSONObject post(String url, JSONObject payload) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = (payload == null ? "{}" : payload.toString()).getBytes(StandardCharsets.UTF_8);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.w(TAG, url + " answered HTTP " + code);
                return null;
            }
            return new JSONObject(readAll(conn.getInputStream()));
        } catch (IOException | JSONException | RuntimeException e) {
            Logger.w(TAG, url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
