/*
 * Wraps the Kotlin Billing entry point in static methods that Java callers can use without
 * coroutines. Setup, shutdown, catalog updates and listener registration are forwarded
 * synchronously and return straight away. Each suspending operation is started as a coroutine by
 * launchResult, and its BillingOutcome goes to a BillingJavaLaunchResultClosure together with the
 * optional success and failure callbacks. Purchase launches run on uiScope, and every other
 * operation runs on the background scope.
 */
package com.talrobex.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

public object BillingJava {
    /**
     * Background scope for every operation except launchPurchase. SupervisorJob keeps a failed
     * child from cancelling the scope or its siblings, so one failed call does not stop later
     * ones. Nothing in this object cancels it, and shutdown() only calls Billing.shutdown().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Used only by launchPurchase, which takes an Activity. Main.immediate runs the block at once
     * when the caller is already on the main thread, instead of posting it to the queue first.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Unlike the operations further down, this runs on the caller's thread and returns the
     * BillingSdk directly, with no callbacks.
     */
    @JvmStatic
    public fun initialize(application: Application, config: BillingConfig): BillingSdk {
        return Billing.initialize(application, config)
    }

    @JvmStatic
    public fun shutdown() {
        Billing.shutdown()
    }

    /**
     * Registration is synchronous and goes through Billing.sdk(), not Billing itself. The
     * registration that comes back is exactly what the SDK returns.
     */
    @JvmStatic
    public fun addConnectionStateListener(listener: BillingStateListener<BillingConnectionState>): BillingListenerRegistration {
        return Billing.sdk().addConnectionStateListener(listener)
    }

    /**
     * lifecycleOwner may be null and is passed on unchanged by name. Every other listener pair
     * below follows the same plain and lifecycle-aware pattern.
     */
    @JvmStatic
    public fun addConnectionStateListener(
        lifecycleOwner: LifecycleOwner?,
        listener: BillingStateListener<BillingConnectionState>,
    ): BillingListenerRegistration {
        return Billing.sdk().addConnectionStateListener(
            lifecycleOwner = lifecycleOwner,
            listener = listener,
        )
    }

    @JvmStatic
    public fun addCatalogStateListener(listener: BillingStateListener<BillingCatalogState>): BillingListenerRegistration {
        return Billing.sdk().addCatalogStateListener(listener)
    }

    @JvmStatic
    public fun addCatalogStateListener(
        lifecycleOwner: LifecycleOwner?,
        listener: BillingStateListener<BillingCatalogState>,
    ): BillingListenerRegistration {
        return Billing.sdk().addCatalogStateListener(
            lifecycleOwner = lifecycleOwner,
            listener = listener,
        )
    }

    @JvmStatic
    public fun addEntitlementListener(listener: BillingStateListener<EntitlementSnapshot>): BillingListenerRegistration {
        return Billing.sdk().addEntitlementListener(listener)
    }

    @JvmStatic
    public fun addEntitlementListener(
        lifecycleOwner: LifecycleOwner?,
        listener: BillingStateListener<EntitlementSnapshot>,
    ): BillingListenerRegistration {
        return Billing.sdk().addEntitlementListener(
            lifecycleOwner = lifecycleOwner,
            listener = listener,
        )
    }

    @JvmStatic
    public fun addOwnedPurchasesListener(listener: BillingStateListener<OwnedPurchasesState>): BillingListenerRegistration {
        return Billing.sdk().addOwnedPurchasesListener(listener)
    }

    @JvmStatic
    public fun addOwnedPurchasesListener(
        lifecycleOwner: LifecycleOwner?,
        listener: BillingStateListener<OwnedPurchasesState>,
    ): BillingListenerRegistration {
        return Billing.sdk().addOwnedPurchasesListener(
            lifecycleOwner = lifecycleOwner,
            listener = listener,
        )
    }

    @JvmStatic
    public fun addFailureListener(listener: BillingStateListener<BillingFailure>): BillingListenerRegistration {
        return Billing.sdk().addFailureListener(listener)
    }

    @JvmStatic
    public fun addFailureListener(
        lifecycleOwner: LifecycleOwner?,
        listener: BillingStateListener<BillingFailure>,
    ): BillingListenerRegistration {
        return Billing.sdk().addFailureListener(
            lifecycleOwner = lifecycleOwner,
            listener = listener,
        )
    }

    @JvmStatic
    public fun addEventListener(listener: BillingStateListener<BillingEvent>): BillingListenerRegistration {
        return Billing.sdk().addEventListener(listener)
    }

    @JvmStatic
    public fun addEventListener(
        lifecycleOwner: LifecycleOwner?,
        listener: BillingStateListener<BillingEvent>,
    ): BillingListenerRegistration {
        return Billing.sdk().addEventListener(
            lifecycleOwner = lifecycleOwner,
            listener = listener,
        )
    }

    @JvmStatic
    public fun addLogListener(listener: BillingStateListener<BillingLogEntry>): BillingListenerRegistration {
        return Billing.sdk().addLogListener(listener)
    }

    @JvmStatic
    public fun addLogListener(
        lifecycleOwner: LifecycleOwner?,
        listener: BillingStateListener<BillingLogEntry>,
    ): BillingListenerRegistration {
        return Billing.sdk().addLogListener(
            lifecycleOwner = lifecycleOwner,
            listener = listener,
        )
    }

    /**
     * Forwards synchronously, with no coroutine, unlike the query methods below.
     */
    @JvmStatic
    public fun updateCatalog(specs: List<BillingProductSpec>) {
        Billing.updateCatalog(specs)
    }

    @JvmStatic
    @JvmOverloads
    public fun connect(
        onResult: BillingSuccessCallback<Unit>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.connect() }
    }

    @JvmStatic
    @JvmOverloads
    public fun queryCatalog(
        onResult: BillingSuccessCallback<BillingCatalog>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.queryCatalog() }
    }

    /**
     * The specs list comes first, so the generated Java overloads such as queryCatalog(specs) do
     * not clash with queryCatalog(onResult) above, because the first parameter types differ.
     */
    @JvmStatic
    @JvmOverloads
    public fun queryCatalog(
        specs: List<BillingProductSpec>,
        onResult: BillingSuccessCallback<BillingCatalog>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.queryCatalog(specs) }
    }

    @JvmStatic
    @JvmOverloads
    public fun onSubjectChanged(
        onResult: BillingSuccessCallback<EntitlementSnapshot>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.onSubjectChanged() }
    }

    @JvmStatic
    @JvmOverloads
    public fun reconcilePurchases(
        context: BillingReconcileContext,
        onResult: BillingSuccessCallback<List<OwnedPurchase>>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.reconcilePurchases(context) }
    }

    /**
     * Java gets reconcilePurchases(cause), reconcilePurchases(cause, onResult) and the version
     * with both callbacks. None of these clash with the context-based overload because their first
     * parameter types differ.
     */
    @JvmStatic
    @JvmOverloads
    public fun reconcilePurchases(
        cause: BillingReconcileCause,
        onResult: BillingSuccessCallback<List<OwnedPurchase>>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.reconcilePurchases(cause = cause) }
    }

    @JvmStatic
    @JvmOverloads
    public fun reconcilePurchases(
        onResult: BillingSuccessCallback<List<OwnedPurchase>>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.reconcilePurchases() }
    }

    /**
     * debugLabel has no default. If it had one, the generated Java overload
     * reconcilePurchases(cause) would have the same signature as the one above and could not be
     * compiled.
     */
    @JvmStatic
    @JvmOverloads
    public fun reconcilePurchases(
        cause: BillingReconcileCause,
        debugLabel: String,
        onResult: BillingSuccessCallback<List<OwnedPurchase>>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) {
            Billing.reconcilePurchases(
                cause = cause,
                debugLabel = debugLabel,
            )
        }
    }

    @JvmStatic
    @JvmOverloads
    public fun restorePurchases(
        onResult: BillingSuccessCallback<List<OwnedPurchase>>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.restorePurchases() }
    }

    @JvmStatic
    @JvmOverloads
    public fun launchPurchase(
        activity: Activity,
        request: LaunchPurchaseRequest,
        onResult: BillingSuccessCallback<LaunchPurchaseResult>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        // This is the only operation launched on uiScope. The other operations run on
        // Dispatchers.Default.
        launchResult(uiScope, onResult, onFailure) { Billing.launchPurchase(activity, request) }
    }

    /**
     * The token overload and the OwnedPurchase overload both report their success as a String.
     */
    @JvmStatic
    @JvmOverloads
    public fun consumePurchase(
        purchaseToken: String,
        onResult: BillingSuccessCallback<String>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.consumePurchase(purchaseToken) }
    }

    @JvmStatic
    @JvmOverloads
    public fun consumePurchase(
        purchase: OwnedPurchase,
        onResult: BillingSuccessCallback<String>? = null,
        onFailure: BillingFailureCallback? = null,
    ) {
        launchResult(scope, onResult, onFailure) { Billing.consumePurchase(purchase) }
    }

    /**
     * Shared by every asynchronous method. The chosen scope starts a coroutine whose body is a
     * BillingJavaLaunchResultClosure built from the block and both callbacks. The Job that launch
     * returns is discarded, so Java callers cannot cancel or wait for the work and learn of it
     * only through the callbacks.
     */
    private fun <T> launchResult(
        scope: CoroutineScope,
        onResult: BillingSuccessCallback<T>?,
        onFailure: BillingFailureCallback?,
        block: suspend () -> BillingOutcome<T>,
    ) {
        scope.launch(block = BillingJavaLaunchResultClosure(block, onResult, onFailure))
    }
}
