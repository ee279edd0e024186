/*
 * Defines a named event with string attributes, timestamped at creation by default.
 */
package com.talrobex.billing

data class BillingEvent(
    val name: String,
    val attributes: Map<String, String> = emptyMap(),
    val timestampMillis: Long = System.currentTimeMillis()
)
