package com.talrobex.dualspaceprox.network;

import org.json.JSONObject;

/**
 * One call to the app's API server: the method name is appended to the base URL and the payload
 * is posted as the JSON body. {@link NetworkManager} hands back the reply on the main thread.
 */
public interface ApiRequest {

    /**
     * Called on the main thread. success is true when the server answered errno 0; json is the
     * whole reply ({"errno":..,"data":..}), or null when no reply could be read.
     */
    boolean onResult(boolean success, JSONObject json);

    String getMethodName();

    JSONObject buildPayload();
}
