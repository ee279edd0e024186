/*
 * Fetches one app config JSON string through a SiriusConfigClient, gated on readiness. fetch first
 * awaits the gate and reports not executed on timeout without calling the client. Code 0 yields
 * the app_config_json payload, code 101 reports not executed, and any other code or a missing
 * payload throws SiriusRemoteConfigException.
 */
package com.talrobex.remoteconfig.sirius

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import l5.FetchResult
import l5.RemoteFetcher
import org.json.JSONObject

class SiriusRemoteFetcher(
    private val appConfigKey: String,
    private val readinessGate: SiriusReadinessGate,
    private val readinessTimeoutMs: Long = DEFAULT_READINESS_TIMEOUT_MS,
    private val requestTimeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS,
    private val retryCount: Int = DEFAULT_RETRY_COUNT,
    private val client: SiriusConfigClient = SiriusEngineConfigClient
) : RemoteFetcher {
    init {
        // Checked at construction: 10_000 passes, while 0 or 3_000_000_000 throws
        // IllegalArgumentException.
        require(requestTimeoutMs in 1L..Int.MAX_VALUE.toLong()) {
            "requestTimeoutMs must be in 1..${Int.MAX_VALUE}"
        }
        require(retryCount in 0..10) {
            "retryCount must be in 0..10"
        }
    }
    override suspend fun fetch(force: Boolean): FetchResult {
        // On false, no request is sent.
        val ready = readinessGate.awaitReady(readinessTimeoutMs)
        if (!ready) {
            return FetchResult(executed = false, responseJsonString = null)
        }
        // appConfig is not a suspend function, so it runs on Dispatchers.IO rather than on the
        // caller's dispatcher.
        return withContext(Dispatchers.IO) {
            val response = client.appConfig(appConfigKey, requestTimeoutMs, retryCount)
            when (response.code) {
                // success
                0 -> {
                    val appConfig = extractPayload(response.data)
                        ?: throw SiriusRemoteConfigException(
                            response.code,
                            "${response.message}; missing $APP_CONFIG_JSON_FIELD"
                        )
                    FetchResult(executed = true, responseJsonString = appConfig)
                }

                // A missing config returns an empty result instead of throwing.
                APP_CONFIG_NOT_FOUND -> {
                    FetchResult(executed = false, responseJsonString = null)
                }

                else -> {
                    throw SiriusRemoteConfigException(response.code, response.message)
                }
            }
        }
    }

    private fun extractPayload(obj: JSONObject?): String? {
        if (obj == null) {
            return null
        }
        val configValue = obj.opt(APP_CONFIG_JSON_FIELD) ?: return null
        // A nested object is re-serialized, and a string is kept unless blank. So "  ", a number
        // or any other type yields null, and the success branch then throws.
        return when (configValue) {
            is JSONObject -> configValue.toString()
            is String -> configValue.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    companion object {
        const val APP_CONFIG_JSON_FIELD = "app_config_json"
        const val APP_CONFIG_NOT_FOUND = 101
        const val DEFAULT_READINESS_TIMEOUT_MS = 10_000L
        const val DEFAULT_REQUEST_TIMEOUT_MS = 10_000L
        const val DEFAULT_RETRY_COUNT = 1
    }

}
