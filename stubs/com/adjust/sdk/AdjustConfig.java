// Stand-in for the Adjust attribution SDK's AdjustConfig (com.adjust.sdk, not served).
package com.adjust.sdk;

import android.content.Context;

/** Attribution settings: app token and environment. */
public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appToken = appToken;
        this.environment = environment;
    }
}
