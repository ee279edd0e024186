/*
 * Bundles a mapped catalog with its offer handles for CatalogRepository.update.
 */
package com.talrobex.billing.internal.catalog

import com.talrobex.billing.BillingCatalog

internal data class CatalogMappingResult(
    val catalog: BillingCatalog,
    val offerHandles: List<OfferHandle>,
)
