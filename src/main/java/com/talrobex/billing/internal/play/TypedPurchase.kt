/*
 * Pairs a Play Billing purchase with a product type string.
 */
package com.talrobex.billing.internal.play

import com.android.billingclient.api.Purchase

internal data class TypedPurchase(
    val purchase: Purchase,
    val productType: String,
)
