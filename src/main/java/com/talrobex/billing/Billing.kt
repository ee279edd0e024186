/*
 * Holds one process-wide BillingSdk and forwards each state property and operation to it.
 * initialize must run first, because every forwarding member goes through sdk(), which throws
 * IllegalArgumentException while no instance exists. shutdown closes the instance and clears it,
 * so a later initialize builds a fresh one.
 */
package com.talrobex.billing

import android.app.Activity
import android.app.Application

object Billing {
    /**
     * Volatile lets sdk() read the instance without the lock that initialize and shutdown take
     * while writing it.
     */
    @Volatile
    private var defaultSdk: BillingSdk? = null

    /**
     * 初始化并返回默认 SDK；已初始化时直接返回现有实例，内部维持单一实例。
     */
    fun initialize(application: Application, config: BillingConfig): BillingSdk {
        return synchronized(this) {
            // When an instance already exists, it is returned and the given application and config
            // are ignored.
            defaultSdk ?: BillingSdk.create(application, config).also { defaultSdk = it }
        }
    }

    fun sdk(): BillingSdk {
        return requireNotNull(defaultSdk) { "Billing is not initialized" }
    }

    fun shutdown() {
        synchronized(this) {
            defaultSdk?.close()
            defaultSdk = null
        }
    }

    /**
     * Each getter resolves the instance on every access, so after shutdown and initialize it
     * reaches the new SDK instead of a cached old one.
     */
    val entitlementState get() = sdk().entitlementState
    val connectionState get() = sdk().connectionState
    val catalogState get() = sdk().catalogState
    val ownedPurchasesState get() = sdk().ownedPurchasesState
    val failures get() = sdk().failures
    val events get() = sdk().events
    val logs get() = sdk().logs

    fun updateCatalog(specs: List<BillingProductSpec>) = sdk().updateCatalog(specs)
    suspend fun connect() = sdk().connect()
    suspend fun queryCatalog() = sdk().queryCatalog()
    suspend fun queryCatalog(specs: List<BillingProductSpec>) = sdk().queryCatalog(specs)
    suspend fun launchPurchase(activity: Activity, request: LaunchPurchaseRequest) = sdk().launchPurchase(activity, request)
    suspend fun restorePurchases() = sdk().restorePurchases()
    suspend fun reconcilePurchases() = sdk().reconcilePurchases()
    suspend fun reconcilePurchases(
        cause: BillingReconcileCause,
        note: String = "",
    ) = sdk().reconcilePurchases(cause, note)
    suspend fun reconcilePurchases(context: BillingReconcileContext) = sdk().reconcilePurchases(context)
    suspend fun consumePurchase(purchase: OwnedPurchase) = sdk().consumePurchase(purchase)
    suspend fun consumePurchase(purchaseToken: String) = sdk().consumePurchase(purchaseToken)
    suspend fun onSubjectChanged() = sdk().onSubjectChanged()
}
