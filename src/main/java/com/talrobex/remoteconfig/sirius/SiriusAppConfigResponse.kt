/*
 * Holds one appConfig reply: a status code, a message and optional JSON data.
 */
package com.talrobex.remoteconfig.sirius

import org.json.JSONObject

data class SiriusAppConfigResponse(
    val code: Int,
    val message: String,
    val data: JSONObject?
)
