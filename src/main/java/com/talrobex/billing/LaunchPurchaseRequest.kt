/*
 * Purchase launch input: an offer, a personalized flag, and an optional subscription change that
 * is null by default.
 */
package com.talrobex.billing

data class LaunchPurchaseRequest @JvmOverloads constructor(
    val offerRef: BillingOfferRef,
    val personalizedOffer: Boolean = false,
    val changeSubscription: SubscriptionChangeRequest? = null,
)
