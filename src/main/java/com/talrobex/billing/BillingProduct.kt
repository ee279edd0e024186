/*
 * Describes one product and its offers, and derives product-level flags from the offers'
 * eligibility. Each flag is true when any offer sets it, so a product with no offers reports all
 * three as false.
 */
package com.talrobex.billing

data class BillingProduct @JvmOverloads constructor(
    val productId: String,
    val productType: BillingProductType,
    val oneTimePurchaseMode: BillingOneTimePurchaseMode = BillingOneTimePurchaseMode.NON_CONSUMABLE,
    val title: String = "",
    val name: String = "",
    val description: String = "",
    val offers: List<BillingOffer> = emptyList()
) {
    val isPurchasable: Boolean
        get() = offers.any { it.purchaseEligibility.canPurchase }

    val hasCurrentOffer: Boolean
        get() = offers.any { it.purchaseEligibility.isCurrentOffer }

    val hasCurrentProduct: Boolean
        get() = offers.any { it.purchaseEligibility.isCurrentProduct }

    /**
     * A SUBS product built with CONSUMABLE mode still reports false, because the type must also be
     * INAPP.
     */
    val isConsumable: Boolean
        get() = productType == BillingProductType.INAPP &&
            oneTimePurchaseMode == BillingOneTimePurchaseMode.CONSUMABLE
}
