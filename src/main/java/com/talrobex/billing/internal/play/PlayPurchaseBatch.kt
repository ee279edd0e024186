/*
 * Wraps a list of purchases, each paired with its Play product type.
 */
package com.talrobex.billing.internal.play

internal data class PlayPurchaseBatch(val purchases: List<TypedPurchase>)
