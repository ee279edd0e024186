/*
 * Links an offer reference to its Play Billing product details and offer token.
 */
package com.talrobex.billing.internal.catalog

import com.android.billingclient.api.ProductDetails
import com.talrobex.billing.BillingOfferRef

internal data class OfferHandle(
    val offerRef: BillingOfferRef,
    val productDetails: ProductDetails,
    val offerToken: String,
)
