/*
 * Purchase launch outcome: a response code, its name, and a debug message defaulting to empty.
 */
package com.talrobex.billing

data class LaunchPurchaseResult @JvmOverloads constructor(
    val responseCode: Int,
    val responseName: String,
    val debugMessage: String = "",
)
