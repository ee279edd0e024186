/*
 * Holds an offer's prices and eligibility and derives trial, intro and base prices from the order
 * of its phases.
 */
package com.talrobex.billing

data class BillingOffer @JvmOverloads constructor(
    val offerRef: BillingOfferRef,
    val offerTags: List<String> = emptyList(),
    val pricingPhases: List<BillingPricePhase> = emptyList(),
    val oneTimePrice: BillingPricePhase? = null,
    val discountPercentage: Int? = null,
    val purchaseEligibility: BillingPurchaseEligibility = BillingPurchaseEligibility(),
) {
    // The recurring base phase comes last; any trial or intro phase comes first.
    val basePrice: BillingPricePhase?
        get() = pricingPhases.lastOrNull() ?: oneTimePrice

    /**
     * Needs two or more phases: [free, 4.99] is a trial, but a lone free phase is not.
     */
    val hasFreeTrial: Boolean
        get() = pricingPhases.size > 1 && pricingPhases.firstOrNull()?.isFree() == true

    /**
     * Any paid first phase ahead of the base phase counts as intro.
     */
    val hasIntroductoryPrice: Boolean
        get() = pricingPhases.size > 1 && !hasFreeTrial

    val offerPrice: BillingPricePhase?
        get() = pricingPhases.takeIf { it.size > 1 }?.firstOrNull()
}
