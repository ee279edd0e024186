// Stand-in for Google Play billing (the served client only talks to the Play billing service, which is
// not on these machines).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** One product's details, read from its JSON. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    /** ISO 8601 period such as P1M; "" for an in-app product. */
    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    /** ISO 8601 period such as P3D; "" when there is no free trial. */
    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }
}
