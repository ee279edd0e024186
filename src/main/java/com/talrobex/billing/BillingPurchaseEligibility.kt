/*
 * Holds one offer's purchase status; the defaults describe a purchasable, non-current offer with
 * block reason NONE.
 */
package com.talrobex.billing

data class BillingPurchaseEligibility @JvmOverloads constructor(
    val canPurchase: Boolean = true,
    val isCurrentOffer: Boolean = false,
    val isCurrentProduct: Boolean = false,
    val blockReason: BillingPurchaseBlockReason = BillingPurchaseBlockReason.NONE
)
