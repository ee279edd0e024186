/*
 * Names a subject by a required key, with two optional ids that default to empty.
 */
package com.talrobex.billing

data class BillingSubject @JvmOverloads constructor(
    val subjectKey: String,
    val obfuscatedAccountId: String = "",
    val obfuscatedProfileId: String = ""
)
