/*
 * Identifies an offer by type, product, plan, offer and option ids, joined with "|" into a single
 * string key.
 */
package com.talrobex.billing

data class BillingOfferRef @JvmOverloads constructor(
    val productId: String,
    val productType: BillingProductType,
    val basePlanId: String = "",
    val offerId: String = "",
    val purchaseOptionId: String = "",
) {
    val stableKey: String
        get() = listOf(productType.name, productId, basePlanId, offerId, purchaseOptionId).joinToString("|")
}
