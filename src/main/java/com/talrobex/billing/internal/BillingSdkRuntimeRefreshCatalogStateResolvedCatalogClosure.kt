/*
 * Maps a product id to its configured specs by delegating to the catalog repository's
 * findConfiguredSpecs, so every lookup rule lives there.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingProductSpec
import com.talrobex.billing.internal.catalog.CatalogRepository

internal class BillingSdkRuntimeRefreshCatalogStateResolvedCatalogClosure(
    private val repository: CatalogRepository,
) : (String) -> List<BillingProductSpec> {
    override fun invoke(productId: String): List<BillingProductSpec> = repository.findConfiguredSpecs(productId)
}
