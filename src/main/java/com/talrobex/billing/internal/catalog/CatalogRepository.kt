/*
 * Keeps the configured product specs and the latest mapped catalog in memory and answers lookups
 * against both. replaceConfigured collapses duplicate specs and rebuilds a map keyed by product
 * type and id. update swaps in a new catalog and rebuilds the offer-handle map keyed by each
 * offer's stableKey. The spec and purchase-mode lookups try configured specs first, then the
 * catalog, then a default.
 */
package com.talrobex.billing.internal.catalog

import com.talrobex.billing.BillingCatalog
import com.talrobex.billing.BillingOfferRef
import com.talrobex.billing.BillingOneTimePurchaseMode
import com.talrobex.billing.BillingProductSpec
import com.talrobex.billing.BillingProductType
import java.util.concurrent.ConcurrentHashMap

internal class CatalogRepository {
    private val offerHandles = ConcurrentHashMap<String, OfferHandle>()
    private val configuredSpecByKey = ConcurrentHashMap<String, BillingProductSpec>()

    @Volatile
    private var configuredSpecs: List<BillingProductSpec> = emptyList()

    @Volatile
    private var currentCatalog: BillingCatalog = BillingCatalog.EMPTY

    /**
     * A type whose name is X with id "abc" gives "X|abc", so one id under two types yields two
     * keys.
     */
    private fun key(productId: String, productType: BillingProductType): String = "${productType.name}|$productId"

    fun configuredSpecs(): List<BillingProductSpec> = configuredSpecs

    fun currentCatalog(): BillingCatalog = currentCatalog

    fun findConfiguredSpec(productId: String, productType: BillingProductType): BillingProductSpec? =
        configuredSpecByKey[key(productId, productType)]

    /**
     * Matches on id alone, so it can return one spec per product type; empty when none match.
     */
    fun findConfiguredSpecs(productId: String): List<BillingProductSpec> =
        configuredSpecs.filter { it.productId == productId }

    fun findOfferHandle(offerRef: BillingOfferRef): OfferHandle? =
        offerHandles[offerRef.stableKey]

    /**
     * Falls back from the configured spec to the first catalog product with the same id and type,
     * then to NON_CONSUMABLE.
     */
    fun oneTimePurchaseMode(productId: String, productType: BillingProductType): BillingOneTimePurchaseMode =
        findConfiguredSpec(productId, productType)?.oneTimePurchaseMode
            ?: currentCatalog.products.firstOrNull {
                it.productId == productId && it.productType == productType
            }?.oneTimePurchaseMode
            ?: BillingOneTimePurchaseMode.NON_CONSUMABLE

    fun replaceConfigured(specs: List<BillingProductSpec>) {
        configuredSpecs = specs
            .groupBy { spec -> key(spec.productId, spec.productType) }
            .map { (_, grouped) ->
                val first = grouped.first()
                // Duplicates are allowed only if their modes agree; otherwise require throws
                // before configuredSpecs is assigned, so old state stays.
                require(grouped.all { it.oneTimePurchaseMode == first.oneTimePurchaseMode }) {
                    "Conflicting oneTimePurchaseMode for productId=${first.productId}, productType=${first.productType}"
                }
                // groupBy keeps first-seen order, so the earliest spec for a key is kept.
                first
            }
        // Rebuilt from the deduplicated list, so each key maps to the same spec the list holds.
        configuredSpecByKey.clear()
        configuredSpecs.forEach { spec ->
            configuredSpecByKey[key(spec.productId, spec.productType)] = spec
        }
    }

    /**
     * Copies only id, type and mode from a catalog match; the last resort relies on
     * BillingProductSpec defaults.
     */
    fun resolveSpec(productId: String, productType: BillingProductType): BillingProductSpec =
        findConfiguredSpec(productId, productType)
            ?: currentCatalog.products.firstOrNull { product ->
                product.productId == productId && product.productType == productType
            }?.let { product ->
                BillingProductSpec(
                    productId = product.productId,
                    productType = product.productType,
                    oneTimePurchaseMode = product.oneTimePurchaseMode,
                )
            }
            ?: BillingProductSpec(productId = productId, productType = productType)

    fun update(mappingResult: CatalogMappingResult): BillingCatalog {
        currentCatalog = mappingResult.catalog
        // Replaces rather than merges, so handles from the previous catalog are dropped; a
        // repeated stableKey keeps the later handle.
        offerHandles.clear()
        mappingResult.offerHandles.forEach { handle ->
            offerHandles[handle.offerRef.stableKey] = handle
        }
        return currentCatalog
    }
}
