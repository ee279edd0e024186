/*
 * Gives the app a billing API by forwarding every property and call to the single
 * BillingSdkRuntime built in create. State can be read through the StateFlow and SharedFlow
 * getters, or through listener registrations that either take a LifecycleOwner or pass null for
 * it. All reconcile calls, including restore, go through runtime.reconcilePurchases with a
 * BillingReconcileContext, and close is forwarded to the runtime as well.
 */
package com.talrobex.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LifecycleOwner
import com.talrobex.billing.internal.BillingSdkRuntime
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The constructor is private, so instances come only from create, and the wrapper holds no state
 * besides the runtime.
 */
class BillingSdk private constructor(
    private val runtime: BillingSdkRuntime
) {
    /**
     * Each getter reads the runtime property on every access instead of caching it, so these flows
     * are whatever the runtime exposes at that moment.
     */
    val connectionState: StateFlow<BillingConnectionState>
        get() = runtime.connectionState

    val entitlementState: StateFlow<EntitlementSnapshot>
        get() = runtime.entitlementState

    val ownedPurchasesState: StateFlow<OwnedPurchasesState>
        get() = runtime.ownedPurchasesState

    val catalogState: StateFlow<BillingCatalogState>
        get() = runtime.catalogState

    /**
     * Logs, events and failures are SharedFlows, unlike the StateFlows above, so they have no
     * value property and collectors see emissions rather than a held state.
     */
    val logs: SharedFlow<BillingLogEntry>
        get() = runtime.logs

    val events: SharedFlow<BillingEvent>
        get() = runtime.events

    val failures: SharedFlow<BillingFailure>
        get() = runtime.failures

    /**
     * Forwarded directly, so the runtime decides what stays usable afterwards.
     */
    fun close() {
        runtime.close()
    }

    suspend fun connect(): BillingOutcome<Unit> = runtime.connect()

    suspend fun onSubjectChanged(): BillingOutcome<EntitlementSnapshot> = runtime.onSubjectChanged()

    /**
     * This call does not suspend, unlike queryCatalog; it only hands the specs to the runtime.
     */
    fun updateCatalog(specs: List<BillingProductSpec>) {
        runtime.updateCatalog(specs)
    }

    suspend fun queryCatalog(): BillingOutcome<BillingCatalog> = runtime.queryCatalog()

    suspend fun queryCatalog(
        specs: List<BillingProductSpec>
    ): BillingOutcome<BillingCatalog> = runtime.queryCatalog(specs)

    suspend fun launchPurchase(
        activity: Activity,
        request: LaunchPurchaseRequest
    ): BillingOutcome<LaunchPurchaseResult> = runtime.launchPurchase(activity, request)

    /**
     * Purchases can be consumed either by OwnedPurchase or by raw token, and both overloads return
     * a BillingOutcome<String> from the runtime.
     */
    suspend fun consumePurchase(purchase: OwnedPurchase): BillingOutcome<String> {
        return runtime.consumePurchase(purchase)
    }

    suspend fun consumePurchase(purchaseToken: String): BillingOutcome<String> {
        return runtime.consumePurchase(purchaseToken)
    }

    /**
     * With no arguments the context is manual() with an empty label, so its key is just MANUAL.
     */
    suspend fun reconcilePurchases(): BillingOutcome<List<OwnedPurchase>> {
        return reconcilePurchases(BillingReconcileContext.manual())
    }

    /**
     * Builds the context from the cause and label and then calls the context overload, so there is
     * a single path to the runtime.
     */
    suspend fun reconcilePurchases(
        cause: BillingReconcileCause,
        debugLabel: String = ""
    ): BillingOutcome<List<OwnedPurchase>> {
        return reconcilePurchases(
            BillingReconcileContext.of(
                cause = cause,
                debugLabel = debugLabel
            )
        )
    }

    /**
     * Every reconcilePurchases overload ends here and passes allowScopeExpansion = false.
     */
    suspend fun reconcilePurchases(context: BillingReconcileContext): BillingOutcome<List<OwnedPurchase>> {
        return runtime.reconcilePurchases(context = context, allowScopeExpansion = false)
    }

    /**
     * Makes the same runtime call as reconcile but with a RESTORE context and allowScopeExpansion
     * = true, the only place in this class that passes true.
     */
    suspend fun restorePurchases(): BillingOutcome<List<OwnedPurchase>> {
        return runtime.reconcilePurchases(
            context = BillingReconcileContext.restore(),
            allowScopeExpansion = true
        )
    }

    /**
     * The one-argument listener overloads pass owner = null, and the overloads that take an owner
     * accept null too, so both forms reach the same runtime method.
     */
    fun addConnectionStateListener(
        listener: BillingStateListener<BillingConnectionState>
    ): BillingListenerRegistration {
        return runtime.addConnectionStateListener(owner = null, listener = listener)
    }

    /**
     * Each add method returns the BillingListenerRegistration from the runtime unchanged.
     */
    fun addConnectionStateListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingConnectionState>
    ): BillingListenerRegistration {
        return runtime.addConnectionStateListener(owner = owner, listener = listener)
    }

    fun addEntitlementListener(
        listener: BillingStateListener<EntitlementSnapshot>
    ): BillingListenerRegistration {
        return runtime.addEntitlementListener(owner = null, listener = listener)
    }

    fun addEntitlementListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<EntitlementSnapshot>
    ): BillingListenerRegistration {
        return runtime.addEntitlementListener(owner = owner, listener = listener)
    }

    fun addOwnedPurchasesListener(
        listener: BillingStateListener<OwnedPurchasesState>
    ): BillingListenerRegistration {
        return runtime.addOwnedPurchasesListener(owner = null, listener = listener)
    }

    fun addOwnedPurchasesListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<OwnedPurchasesState>
    ): BillingListenerRegistration {
        return runtime.addOwnedPurchasesListener(owner = owner, listener = listener)
    }

    fun addCatalogStateListener(
        listener: BillingStateListener<BillingCatalogState>
    ): BillingListenerRegistration {
        return runtime.addCatalogStateListener(owner = null, listener = listener)
    }

    fun addCatalogStateListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingCatalogState>
    ): BillingListenerRegistration {
        return runtime.addCatalogStateListener(owner = owner, listener = listener)
    }

    fun addLogListener(
        listener: BillingStateListener<BillingLogEntry>
    ): BillingListenerRegistration {
        return runtime.addLogListener(owner = null, listener = listener)
    }

    fun addLogListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingLogEntry>
    ): BillingListenerRegistration {
        return runtime.addLogListener(owner = owner, listener = listener)
    }

    fun addEventListener(
        listener: BillingStateListener<BillingEvent>
    ): BillingListenerRegistration {
        return runtime.addEventListener(owner = null, listener = listener)
    }

    fun addEventListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingEvent>
    ): BillingListenerRegistration {
        return runtime.addEventListener(owner = owner, listener = listener)
    }

    fun addFailureListener(
        listener: BillingStateListener<BillingFailure>
    ): BillingListenerRegistration {
        return runtime.addFailureListener(owner = null, listener = listener)
    }

    fun addFailureListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingFailure>
    ): BillingListenerRegistration {
        return runtime.addFailureListener(owner = owner, listener = listener)
    }

    companion object {
        @JvmStatic
        fun create(
            application: Application,
            config: BillingConfig
        ): BillingSdk {
            // Every call builds a new BillingSdkRuntime, so two calls yield two SDK objects backed
            // by separate runtimes.
            return BillingSdk(BillingSdkRuntime(application, config))
        }
    }
}
