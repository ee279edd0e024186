/*
 * Holds a price as a currency code and amount in micros.
 */
package com.talrobex.billing

data class BillingMoney @JvmOverloads constructor(
    val currencyCode: String,
    val amountMicros: Long,
    val formattedPrice: String = "",
)
