/*
 * Holds product details returned from a catalog query together with the products listed as
 * unfetched.
 */
package com.talrobex.billing.internal.play

import com.android.billingclient.api.ProductDetails
import com.talrobex.billing.UnfetchedCatalogProduct

internal data class PlayCatalogResponse(
    val products: List<ProductDetails>,
    val unfetched: List<UnfetchedCatalogProduct>,
)
