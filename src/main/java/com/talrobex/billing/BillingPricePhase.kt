/*
 * Describes one pricing phase and exposes its money's price, micros and currency directly; a phase
 * counts as free only at exactly zero micros.
 */
package com.talrobex.billing

data class BillingPricePhase @JvmOverloads constructor(
    val money: BillingMoney,
    val billingPeriod: String = "",
    val billingCycleCount: Int = 0,
    val recurrenceMode: Int = 0,
) {
    val formattedPrice: String
        get() = money.formattedPrice

    val priceAmountMicros: Long
        get() = money.amountMicros

    val priceCurrencyCode: String
        get() = money.currencyCode

    fun isFree(): Boolean = money.amountMicros == 0L
}
