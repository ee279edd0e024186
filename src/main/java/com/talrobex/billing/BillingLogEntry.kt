/*
 * Holds one named log event, timestamped at construction unless given.
 */
package com.talrobex.billing

data class BillingLogEntry(
    val name: String,
    val level: BillingLogLevel,
    val attributes: Map<String, String> = emptyMap(),
    val timestampMillis: Long = System.currentTimeMillis(),
)
