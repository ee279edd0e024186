/*
 * Singleton SiriusConfigClient that forwards each request to g_2.e and copies that result into a
 * SiriusAppConfigResponse.
 */
package com.talrobex.remoteconfig.sirius

import com.dashi.sirius.android.api.g_2

object SiriusEngineConfigClient : SiriusConfigClient {
    override fun appConfig(appConfigKey: String): SiriusAppConfigResponse {
        // The one-argument form uses the fetcher's defaults of 10_000 ms and 1 retry.
        return appConfig(appConfigKey, SiriusRemoteFetcher.DEFAULT_REQUEST_TIMEOUT_MS, SiriusRemoteFetcher.DEFAULT_RETRY_COUNT)
    }

    override fun appConfig(appConfigKey: String, timeoutMs: Long, retryCount: Int): SiriusAppConfigResponse {
        val result = g_2.e(appConfigKey, timeoutMs, retryCount)
        // orEmpty keeps message non-null, so a null there becomes an empty string.
        return SiriusAppConfigResponse(
            code = result.a(),
            message = result.c().orEmpty(),
            data = result.b()
        )
    }
}
