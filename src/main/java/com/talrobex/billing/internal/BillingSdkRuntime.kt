/*
 * Runs the Play Billing integration for one app process. It connects through PlayBillingGateway,
 * queries the catalog and owned purchases, resolves entitlement either locally or through the
 * configured verifier, saves snapshots per subject in a BillingStore, and acknowledges or consumes
 * purchases. Each state change goes through a publish helper that sets a StateFlow, dispatches to
 * the matching ListenerRegistry and refreshes catalog eligibility; failures, logs and events fan
 * out to shared flows, listeners, the logger and the event sink. Public suspend calls switch to
 * the main-immediate dispatcher, reconciles run one at a time under a mutex, and a subject session
 * captured at the start is checked after each suspension so that results for a replaced subject
 * are discarded. close() ends the runtime: it cancels the scope, clears the listeners and closes
 * the gateway.
 */
package com.talrobex.billing.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.talrobex.billing.BillingAcknowledgementPolicy
import com.talrobex.billing.BillingCallback
import com.talrobex.billing.BillingCatalog
import com.talrobex.billing.BillingCatalogState
import com.talrobex.billing.BillingConfig
import com.talrobex.billing.BillingConnectionState
import com.talrobex.billing.BillingEntitlementMode
import com.talrobex.billing.BillingEvent
import com.talrobex.billing.BillingFailure
import com.talrobex.billing.BillingFailureSource
import com.talrobex.billing.BillingListenerRegistration
import com.talrobex.billing.BillingLogEntry
import com.talrobex.billing.BillingLogLevel
import com.talrobex.billing.BillingOperation
import com.talrobex.billing.BillingOutcome
import com.talrobex.billing.BillingProductSpec
import com.talrobex.billing.BillingPurchaseState
import com.talrobex.billing.BillingReconcileCause
import com.talrobex.billing.BillingReconcileContext
import com.talrobex.billing.BillingStateListener
import com.talrobex.billing.BillingStore
import com.talrobex.billing.BillingStoreSnapshot
import com.talrobex.billing.BillingSubject
import com.talrobex.billing.BillingVerificationDecision
import com.talrobex.billing.BillingVerificationDecisionType
import com.talrobex.billing.BillingVerificationRequest
import com.talrobex.billing.EntitlementSnapshot
import com.talrobex.billing.LaunchPurchaseRequest
import com.talrobex.billing.LaunchPurchaseResult
import com.talrobex.billing.OwnedPurchase
import com.talrobex.billing.OwnedPurchasesState
import com.talrobex.billing.VerifiedEntitlement
import com.talrobex.billing.internal.catalog.CatalogRepository
import com.talrobex.billing.internal.catalog.PlayCatalogMapper
import com.talrobex.billing.internal.entitlement.EntitlementResolver
import com.talrobex.billing.internal.play.PlayBillingGateway
import com.talrobex.billing.internal.play.PlayCatalogResponse
import com.talrobex.billing.internal.play.PlayPurchaseBatch
import com.talrobex.billing.internal.play.TypedPurchase
import com.talrobex.billing.internal.play.toBillingProductType
import com.talrobex.billing.internal.play.toBillingPurchaseState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Built from the application and a BillingConfig that is read throughout. Construction already
 * does work: it loads the cached snapshot for the current subject, publishes it, and registers an
 * activity-lifecycle watcher.
 */
internal class BillingSdkRuntime(
    private val application: Application,
    internal val config: BillingConfig,
) {
    /**
     * Every public suspend entry point and every launched coroutine runs here. The plain vars
     * below (flow flags, retry bookkeeping, acknowledgedTokens) are touched only from coroutines
     * on this dispatcher. Immediate dispatch runs the work in place when the caller is already on
     * the main thread.
     */
    private val runtimeDispatcher = Dispatchers.Main.immediate
    /**
     * SupervisorJob keeps one failing child (an acknowledgement, a retry, a resume reconcile) from
     * cancelling its siblings. close() cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + runtimeDispatcher)
    private val catalogRepository = CatalogRepository()
    private val entitlementResolver = EntitlementResolver()
    private val launchValidator = PurchaseLaunchValidator()
    private val acknowledgementPlanner = PurchaseAcknowledgementPlanner()
    private val consumptionValidator = PurchaseConsumptionValidator()
    /**
     * load and save are keyed by subject key plus application.packageName, so each subject of the
     * same app gets its own snapshot.
     */
    private val store: BillingStore = config.storeFactory.create(application)
    /**
     * Seeded with the subject current at construction. Sessions captured by operations are later
     * compared with isCurrent to detect a subject switch.
     */
    private val subjectSessions = SubjectSessionTracker(config.subjectProvider.currentSubject())
    /**
     * Serializes reconcilePurchasesLocked. kotlinx Mutex is not reentrant, so the locked section
     * must not call reconcilePurchases itself. Follow-up retries and acknowledgements are started
     * with scope.launch and take the lock later.
     */
    private val reconcileMutex = Mutex()
    /**
     * The gateway reports service disconnects and purchase updates back into this runtime through
     * these two callbacks.
     */
    internal val gateway = PlayBillingGateway(
        context = application,
        onServiceDisconnected = { handleBillingServiceDisconnected() },
        onPurchasesUpdated = { result, purchases -> handlePurchasesUpdated(result, purchases) },
    )
    /**
     * Tokens whose acknowledgement is in flight. add returns false for a duplicate, so concurrent
     * acknowledgement requests for one token collapse into one. The token is removed when the
     * attempt ends.
     */
    private val acknowledgedTokens = linkedSetOf<String>()
    /**
     * Each registry gets handleListenerError as its error handler, which turns a listener error
     * into a WARN log instead of breaking the dispatch chain.
     */
    private val connectionListeners = ListenerRegistry<BillingConnectionState>(::handleListenerError)
    private val catalogListeners = ListenerRegistry<BillingCatalogState>(::handleListenerError)
    private val purchasesListeners = ListenerRegistry<OwnedPurchasesState>(::handleListenerError)
    private val entitlementListeners = ListenerRegistry<EntitlementSnapshot>(::handleListenerError)
    private val eventListeners = ListenerRegistry<BillingEvent>(::handleListenerError)
    private val logListeners = ListenerRegistry<BillingLogEntry>(::handleListenerError)
    private val failureListeners = ListenerRegistry<BillingFailure>(::handleListenerError)

    /**
     * Atomic so that close() can use compareAndSet and run its teardown exactly once. Disconnect
     * and purchase-update callbacks check it and ignore late calls.
     */
    private val closed = AtomicBoolean(false)
    /**
     * lifecycleRegistered guards against registering the watcher twice. lifecycleCallbacks holds
     * the instance so close() can unregister it.
     */
    private var lifecycleRegistered = false
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Set by markPurchaseFlowStarted and finishPurchaseFlow and read by the resume watcher.
     * Together they suppress a foreground reconcile while the purchase UI is up and on the first
     * resume after it closes.
     */
    internal var purchaseFlowInProgress = false
    /**
     * A one-shot flag. The resume watcher clears it the first time it skips a reconcile.
     */
    internal var skipNextForegroundReconcile = false
    /**
     * Measured with elapsedRealtime, so wall-clock changes do not affect the throttle. It starts
     * at 0, so the first non-forced reconcile compares against time since boot.
     */
    private var lastReconcileElapsedRealtime = 0L
    /**
     * The job plus the four fields below identify the scheduled retry: subject key, session
     * generation, purchase fingerprint and attempt number. cancelPendingSyncRetry resets them to
     * "", -1, "" and 0.
     */
    internal var pendingSyncRetryJob: Job? = null
    private var pendingSyncRetrySubjectKey: String = ""
    private var pendingSyncRetrySubjectGeneration: Long = -1L
    private var pendingSyncRetryFingerprint: String = ""
    private var pendingSyncRetryAttempt: Int = 0

    /**
     * Start values only. init immediately replaces the purchase and entitlement states with the
     * cached snapshot of the current subject.
     */
    private val _connectionState = MutableStateFlow(BillingConnectionState.IDLE)
    private val _catalogState = MutableStateFlow(BillingCatalogState())
    private val _ownedPurchasesState = MutableStateFlow(OwnedPurchasesState())
    private val _entitlementState = MutableStateFlow(
        EntitlementSnapshot.unknown(subjectSessions.current().subject.subjectKey),
    )
    /**
     * These flows have no replay and use tryEmit. With no subscriber an emission is lost, and with
     * a full buffer tryEmit returns false and the value is dropped rather than suspending the
     * caller.
     */
    private val _events = MutableSharedFlow<BillingEvent>(extraBufferCapacity = 64)
    private val _logs = MutableSharedFlow<BillingLogEntry>(extraBufferCapacity = 64)
    private val _failures = MutableSharedFlow<BillingFailure>(extraBufferCapacity = 32)

    val connectionState: StateFlow<BillingConnectionState> = _connectionState.asStateFlow()
    val catalogState: StateFlow<BillingCatalogState> = _catalogState.asStateFlow()
    val ownedPurchasesState: StateFlow<OwnedPurchasesState> = _ownedPurchasesState.asStateFlow()
    val entitlementState: StateFlow<EntitlementSnapshot> = _entitlementState.asStateFlow()
    val events: SharedFlow<BillingEvent> = _events.asSharedFlow()
    val logs: SharedFlow<BillingLogEntry> = _logs.asSharedFlow()
    val failures: SharedFlow<BillingFailure> = _failures.asSharedFlow()

    /**
     * The configured catalog is installed first, so the catalog refresh triggered by
     * restoreCachedState publishes it with eligibility applied. The lifecycle watcher is
     * registered last, once the state is in place.
     */
    init {
        catalogRepository.replaceConfigured(config.initialCatalog)
        restoreCachedState(subjectSessions.current().subject)
        registerLifecycleWatcher()
    }

    /**
     * Registers the listener and then hands it the current value directly. A new listener
     * therefore sees state at once, and an exception from this first call reaches the caller
     * rather than handleListenerError.
     */
    fun addConnectionStateListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingConnectionState>,
    ): BillingListenerRegistration {
        val registration = connectionListeners.add(owner, listener)
        listener.onChanged(_connectionState.value)
        return registration
    }

    /**
     * Same pattern as the connection listener: registers, then delivers the current catalog state
     * right away.
     */
    fun addCatalogStateListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingCatalogState>,
    ): BillingListenerRegistration {
        val registration = catalogListeners.add(owner, listener)
        listener.onChanged(_catalogState.value)
        return registration
    }

    /**
     * Registers and immediately delivers the current owned-purchases state, which may be the
     * cache-restore state set in init.
     */
    fun addOwnedPurchasesListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<OwnedPurchasesState>,
    ): BillingListenerRegistration {
        val registration = purchasesListeners.add(owner, listener)
        listener.onChanged(_ownedPurchasesState.value)
        return registration
    }

    /**
     * Registers and immediately delivers the current entitlement snapshot, possibly the one
     * restored from cache.
     */
    fun addEntitlementListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<EntitlementSnapshot>,
    ): BillingListenerRegistration {
        val registration = entitlementListeners.add(owner, listener)
        listener.onChanged(_entitlementState.value)
        return registration
    }

    /**
     * Events, logs and failures are streams without a current value, so these three registrations
     * deliver nothing up front; the listener sees only later emissions.
     */
    fun addEventListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingEvent>,
    ): BillingListenerRegistration = eventListeners.add(owner, listener)

    fun addLogListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingLogEntry>,
    ): BillingListenerRegistration = logListeners.add(owner, listener)

    fun addFailureListener(
        owner: LifecycleOwner?,
        listener: BillingStateListener<BillingFailure>,
    ): BillingListenerRegistration = failureListeners.add(owner, listener)

    /**
     * Queries Play for the given specs. The configured specs in the repository stay unchanged
     * unless update stores what comes back.
     */
    suspend fun queryCatalog(specs: List<BillingProductSpec>): BillingOutcome<BillingCatalog> =
        withContext(runtimeDispatcher) { queryCatalogInternal(specs) }

    /**
     * Queries using whatever specs were last set by the initial catalog or updateCatalog.
     */
    suspend fun queryCatalog(): BillingOutcome<BillingCatalog> = withContext(runtimeDispatcher) {
        queryCatalogInternal(catalogRepository.configuredSpecs())
    }

    /**
     * Not suspending, so it runs on the caller's thread. It throws IllegalStateException after
     * close. It only replaces the configured specs and republishes the cached catalog with a new
     * timestamp; no Play query is made.
     */
    fun updateCatalog(specs: List<BillingProductSpec>) {
        check(!closed.get()) { "BillingSdk has been closed" }
        catalogRepository.replaceConfigured(specs)
        refreshCatalogState(lastUpdatedAtMillis = System.currentTimeMillis())
        emitObservation(
            "billing_catalog_updated",
            BillingLogLevel.INFO,
            "count" to specs.size.toString(),
        )
    }

    /**
     * The reconcile runs only after a successful connection and when autoReconcileOnConnect is
     * set. Its result is not returned: connect reports only the connection outcome, and reconcile
     * errors surface through the failure channels. force bypasses the throttle.
     */
    suspend fun connect(): BillingOutcome<Unit> = withContext(runtimeDispatcher) {
        val result = ensureConnected()
        if (result.isSuccess && config.autoReconcileOnConnect) {
            reconcilePurchases(
                context = BillingReconcileContext.of(BillingReconcileCause.CONNECT),
                force = true,
            )
        }
        result
    }

    /**
     * switchTo makes the old session stale, so in-flight work tied to it fails its next stale
     * check. The new subject's cached state is published before the reconcile so listeners switch
     * at once. The reconcile may wait for the mutex; on success the result is the entitlement
     * published by that reconcile.
     */
    suspend fun onSubjectChanged(): BillingOutcome<EntitlementSnapshot> =
        withContext(runtimeDispatcher) {
            val session = subjectSessions.switchTo(config.subjectProvider.currentSubject())
            restoreCachedState(session.subject)
            when (
                val result = reconcilePurchases(
                    BillingReconcileContext.of(BillingReconcileCause.SUBJECT_CHANGED),
                    force = true,
                )
            ) {
                is BillingOutcome.Success -> BillingOutcome.success(_entitlementState.value)
                is BillingOutcome.Failure -> result
            }
        }

    /**
     * Switches to the runtime dispatcher, then runs the whole validation, connection and launch
     * sequence.
     */
    suspend fun launchPurchase(
        activity: Activity,
        request: LaunchPurchaseRequest,
    ): BillingOutcome<LaunchPurchaseResult> = withContext(runtimeDispatcher) {
        launchPurchaseInternal(activity, request)
    }

    private suspend fun launchPurchaseInternal(
        activity: Activity,
        request: LaunchPurchaseRequest,
    ): BillingOutcome<LaunchPurchaseResult> {
        // Captured before any suspension so the stale check after connecting compares against the
        // subject the request was made for.
        val subjectSession = subjectSessions.current()
        val currentState = _ownedPurchasesState.value
        // Blocks launches only while a reconcile caused by a purchase update is loading. A loading
        // reconcile with any other cause, such as FOREGROUND, does not block.
        if (
            currentState.loading &&
            currentState.reconcileContext.cause == BillingReconcileCause.PURCHASE_UPDATE
        ) {
            val failure = sdkFailure(
                operation = BillingOperation.LAUNCH_PURCHASE,
                code = 20002,
                message = "Purchase reconciliation is still in progress, retry after the current purchase settles",
                retryable = true,
                userActionRequired = false,
                attributes = mapOf(
                    "productId" to request.offerRef.productId,
                    "offerRef" to request.offerRef.stableKey,
                    "reconcileCause" to currentState.reconcileContext.cause.name,
                ),
            )
            emitFailure(failure)
            return BillingOutcome.failure(failure)
        }
        // The offer must already be in the catalog cache, so queryCatalog must have succeeded for
        // this product before launching.
        val offer = catalogRepository.findOfferHandle(request.offerRef)
        if (offer == null) {
            val failure = sdkFailure(
                operation = BillingOperation.LAUNCH_PURCHASE,
                code = 20003,
                message = "Offer was not found in the current catalog cache",
                retryable = false,
                userActionRequired = false,
                attributes = mapOf(
                    "productId" to request.offerRef.productId,
                    "offerRef" to request.offerRef.stableKey,
                ),
            )
            emitFailure(failure)
            return BillingOutcome.failure(failure)
        }
        val spec = catalogRepository.resolveSpec(request.offerRef.productId, request.offerRef.productType)
        // The validator can reject the request (plan.failure) or return a rewritten request and a
        // launch mode. Everything after this point uses plan.request, not the caller's request.
        val plan = launchValidator.plan(
            request = request,
            currentSpec = spec,
            ownedPurchases = currentState.purchases,
            currentEntitlement = _entitlementState.value,
            oneTimePlanApplicableLookup = catalogRepository::resolveSpec,
            subscriptionAndNonConsumablePolicy = config.subscriptionAndNonConsumablePolicy,
            sameSubscriptionBasePlanPolicy = config.sameSubscriptionBasePlanPolicy,
        )
        plan.failure?.let { failure ->
            emitFailure(failure)
            return BillingOutcome.failure(failure)
        }
        val resolvedRequest = plan.request
        // Connection happens only after the local checks pass, so a rejected request never starts
        // a connection.
        when (val connectResult = ensureConnected()) {
            is BillingOutcome.Failure -> return connectResult
            is BillingOutcome.Success -> Unit
        }
        // Connecting may have suspended. If the subject changed meanwhile, the launch is dropped
        // with a retryable stale failure before any UI is shown.
        staleSubjectOperationFailure(
            subjectSession = subjectSession,
            operation = BillingOperation.LAUNCH_PURCHASE,
            stage = "connect",
        )?.let { failure ->
            return failure
        }
        val result = gateway.launchPurchase(
            activity = activity,
            subject = subjectSession.subject,
            offer = offer,
            request = resolvedRequest,
        )
        when (result) {
            is BillingOutcome.Failure -> {
                emitFailure(result.failure)
            }
            is BillingOutcome.Success -> {
                // Only a successful launch marks the flow started. The resume watcher then holds
                // off until handlePurchasesUpdated ends the flow.
                markPurchaseFlowStarted()
                // The old purchase token is logged only as a short hash, and only when non-blank;
                // otherwise the attribute is an empty string. Other missing change-subscription
                // values also become empty strings.
                emitObservation(
                    name = "billing_launch_purchase",
                    level = BillingLogLevel.INFO,
                    "productId" to resolvedRequest.offerRef.productId,
                    "offerRef" to resolvedRequest.offerRef.stableKey,
                    "launchMode" to plan.launchMode.name,
                    "replacementMode" to (resolvedRequest.changeSubscription?.replacementMode?.name ?: ""),
                    "oldProductId" to (resolvedRequest.changeSubscription?.oldProductId ?: ""),
                    "oldPurchaseToken" to (
                        resolvedRequest.changeSubscription?.oldPurchaseToken
                            ?.takeIf { it.isNotBlank() }
                            ?.let(Redaction::shortHash)
                            .orEmpty()
                        ),
                )
            }
        }
        return result
    }

    /**
     * The session is read inside the lock, so a queued reconcile works for the subject current
     * when it actually starts, not when it was requested.
     */
    suspend fun reconcilePurchases(
        context: BillingReconcileContext,
        force: Boolean,
    ): BillingOutcome<List<OwnedPurchase>> = withContext(runtimeDispatcher) {
        reconcileMutex.withLock {
            reconcilePurchasesLocked(context, force, subjectSessions.current())
        }
    }

    /**
     * Goes through the same validation as the token overload, using only the purchase's token.
     */
    suspend fun consumePurchase(purchase: OwnedPurchase): BillingOutcome<String> =
        withContext(runtimeDispatcher) {
            consumeValidatedPurchase(purchase.purchaseToken)
        }

    /**
     * The token must belong to a purchase in the current owned-purchases state, or validation
     * rejects it before any Play call.
     */
    suspend fun consumePurchase(purchaseToken: String): BillingOutcome<String> =
        withContext(runtimeDispatcher) {
            consumeValidatedPurchase(purchaseToken)
        }

    /**
     * Idempotent: only the first call passes compareAndSet. switchTo runs with the current subject
     * before teardown, so stale checks in running operations compare against the session it
     * returns. DISCONNECTED is published while listeners are still registered, so they receive it;
     * the listeners are cleared afterwards. Cancelling the scope stops launched retries,
     * acknowledgements and resume reconciles, but not callers' own coroutines.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        subjectSessions.switchTo(subjectSessions.current().subject)
        cancelPendingSyncRetry()
        lifecycleCallbacks?.let(application::unregisterActivityLifecycleCallbacks)
        lifecycleCallbacks = null
        lifecycleRegistered = false
        publishConnectionState(BillingConnectionState.DISCONNECTED)
        connectionListeners.clear()
        catalogListeners.clear()
        purchasesListeners.clear()
        entitlementListeners.clear()
        eventListeners.clear()
        logListeners.clear()
        failureListeners.clear()
        gateway.close()
        scope.cancel()
    }

    /**
     * Every Play operation calls this first. When the gateway is already ready, READY is published
     * again: the StateFlow ignores the equal value, but connection listeners are dispatched each
     * time.
     */
    internal suspend fun ensureConnected(): BillingOutcome<Unit> {
        if (closed.get()) {
            return BillingOutcome.failure(runtimeClosedFailure(BillingOperation.CONNECT))
        }
        if (gateway.isReady()) {
            publishConnectionState(BillingConnectionState.READY)
            return BillingOutcome.success(Unit)
        }
        publishConnectionState(BillingConnectionState.CONNECTING)
        // Suspends until the gateway's connect callback answers. Failure publishes DISCONNECTED
        // and reports the failure; the caller gets the same outcome back.
        return when (val outcome = await<Unit> { callback -> gateway.connect(callback) }) {
            is BillingOutcome.Success -> {
                publishConnectionState(BillingConnectionState.READY)
                emitObservation("billing_connect_success", BillingLogLevel.INFO)
                outcome
            }
            is BillingOutcome.Failure -> {
                publishConnectionState(BillingConnectionState.DISCONNECTED)
                emitFailure(outcome.failure)
                outcome
            }
        }
    }

    // Suspends until the callback handed to [register] delivers its outcome.
    internal suspend fun <T> await(register: (BillingCallback<T>) -> Unit): BillingOutcome<T> =
        suspendCancellableCoroutine { continuation ->
            register(BillingCallback { outcome -> continuation.resume(outcome) })
        }

    /**
     * The path is connect, mark the catalog loading, await Play, then map and store the result. A
     * connection failure returns before the loading flag is set, so the catalog never shows
     * loading for a call that could not connect.
     */
    private suspend fun queryCatalogInternal(
        specs: List<BillingProductSpec>,
    ): BillingOutcome<BillingCatalog> {
        when (val connectionResult = ensureConnected()) {
            is BillingOutcome.Failure -> return connectionResult
            is BillingOutcome.Success -> Unit
        }
        refreshCatalogState(loading = true)
        return when (
            val catalogResult = await<PlayCatalogResponse> { callback ->
                gateway.queryCatalog(specs, callback)
            }
        ) {
            is BillingOutcome.Failure -> {
                // Clears loading but keeps the previous catalog and timestamp, so a failed query
                // leaves the last good catalog visible.
                refreshCatalogState(loading = false)
                emitFailure(catalogResult.failure)
                catalogResult
            }
            is BillingOutcome.Success -> {
                // Passing the requested specs lets the mapper account for products Play did not
                // return as well as those listed as unfetched.
                val mapped = PlayCatalogMapper.map(
                    products = catalogResult.data.products,
                    unfetchedProducts = catalogResult.data.unfetched,
                    requestedProducts = specs,
                )
                // refreshCatalogState applies purchase-based eligibility to the repository's
                // merged catalog. That adjusted catalog is what is counted in the log and returned
                // to the caller.
                val catalog = refreshCatalogState(
                    catalog = catalogRepository.update(mapped),
                    loading = false,
                    lastUpdatedAtMillis = System.currentTimeMillis(),
                )
                emitObservation(
                    "billing_catalog_query_success",
                    BillingLogLevel.INFO,
                    "products" to catalog.products.size.toString(),
                    "unfetched" to catalog.unfetchedProducts.size.toString(),
                )
                BillingOutcome.success(catalog)
            }
        }
    }

    /**
     * The reconcile pipeline, run under reconcileMutex. Steps: throttle, connect, query owned
     * purchases, merge with the cached snapshot, publish a local entitlement, then either
     * acknowledge locally (LOCAL_ONLY) or ask the verifier and publish its decision. A
     * stale-session check follows each suspension point (connect, query, verify); a subject switch
     * aborts the run with a retryable failure and leaves the newer subject's state untouched.
     */
    private suspend fun reconcilePurchasesLocked(
        context: BillingReconcileContext,
        force: Boolean,
        subjectSession: BillingSubjectSession,
    ): BillingOutcome<List<OwnedPurchase>> {
        val subject = subjectSession.subject
        val now = SystemClock.elapsedRealtime()
        // Example: with reconcileThrottleMs 30000, a last run at 100000 and now at 120000, the gap
        // is 20000 < 30000, so the cached purchases are returned and the timestamp is not moved.
        // Forced reconciles skip this check.
        if (!force && now - lastReconcileElapsedRealtime < config.reconcileThrottleMs) {
            emitLog(
                "billing_reconcile_throttled",
                BillingLogLevel.DEBUG,
                *toLogAttributes(context),
            )
            return BillingOutcome.success(_ownedPurchasesState.value.purchases)
        }
        // Stamped before connecting, so a run that then fails to connect still counts toward the
        // throttle window.
        lastReconcileElapsedRealtime = now

        when (val connectionResult = ensureConnected()) {
            is BillingOutcome.Failure -> return connectionResult
            is BillingOutcome.Success -> Unit
        }
        staleSubjectSessionFailure(subjectSession, context, "connect")?.let { return it }

        // The loading flag with this context is what launchPurchaseInternal checks to refuse
        // launches during a PURCHASE_UPDATE reconcile.
        publishOwnedPurchasesState(
            _ownedPurchasesState.value.copy(
                loading = true,
                reconcileContext = context,
            ),
        )
        val purchaseResult = await<PlayPurchaseBatch> { callback -> gateway.queryOwnedPurchases(callback) }
        staleSubjectSessionFailure(subjectSession, context, "query_purchases")?.let { return it }
        // A failed query clears loading but keeps the previously published purchases.
        if (purchaseResult is BillingOutcome.Failure) {
            publishOwnedPurchasesState(
                _ownedPurchasesState.value.copy(
                    loading = false,
                    reconcileContext = context,
                ),
            )
            emitFailure(purchaseResult.failure)
            return purchaseResult
        }

        // The cast holds because the Failure case returned just above.
        val batch = (purchaseResult as BillingOutcome.Success).data
        val nowMillis = System.currentTimeMillis()
        // The cached snapshot supplies each purchase's earlier observation, matched by token, so
        // first-purchased times carry across reconciles.
        val storedSnapshot = store.load(subject.subjectKey, application.packageName)
        val cachedPurchases = storedSnapshot?.purchases.orEmpty()
        val cachedPurchasesByToken = cachedPurchases.associateBy { it.purchaseToken }
        val enriched = batch.purchases.map { purchase ->
            purchase.toOwnedPurchase(
                subject = subject,
                now = nowMillis,
                existing = cachedPurchasesByToken[purchase.purchase.purchaseToken],
            )
        }
        // Only a cached entitlement the resolver accepts for this subject and TTL is carried
        // forward. That value, not the local observation, is what gets saved back in the
        // non-authoritative paths below.
        val authoritativeCacheSnapshot = entitlementResolver.usableAuthoritativeCache(
            cachedSnapshot = storedSnapshot?.entitlement,
            subjectKey = subject.subjectKey,
            authoritativeCacheTtlMs = config.authoritativeCacheTtlMs,
            now = nowMillis,
        )
        // Purchases are published before entitlement. Both publishes refresh catalog eligibility,
        // and each refresh reads both current states.
        publishOwnedPurchasesState(
            OwnedPurchasesState(
                loading = false,
                purchases = enriched,
                lastUpdatedAtMillis = nowMillis,
                reconcileContext = context,
            ),
        )

        // A provisional entitlement built from Play data and the usable cache is published first,
        // so listeners have a value while the verifier is pending.
        publishEntitlement(
            entitlementResolver.resolveLocalObservation(
                subject = subject,
                ownedPurchases = enriched,
                authoritativeCacheSnapshot = authoritativeCacheSnapshot,
                entitlementMode = config.entitlementMode,
                now = nowMillis,
            ),
        )
        // Saves the fresh purchases with the carried-forward authoritative snapshot. The local
        // observation is never written as the cached entitlement.
        storePurchasesWithAuthoritativeSnapshot(
            subject = subject,
            ownedPurchases = enriched,
            cachedSnapshot = authoritativeCacheSnapshot,
        )

        // LOCAL_ONLY never contacts a verifier. Acknowledgement follows the configured policy and
        // the reconcile ends here with success.
        if (config.entitlementMode == BillingEntitlementMode.LOCAL_ONLY) {
            maybeAcknowledgeLocalOnlyPurchases(enriched)
            return BillingOutcome.success(enriched)
        }

        val verifier = config.entitlementVerifier
        // Outside LOCAL_ONLY a missing verifier is an error. Any retry chain is stopped, the
        // resolver's missing-verifier entitlement is published, and the call returns Failure with
        // the SDK code.
        if (verifier == null) {
            val failure = sdkFailure(
                operation = BillingOperation.VERIFY_ENTITLEMENT,
                code = 20004,
                message = "No entitlement verifier configured",
                retryable = false,
            )
            val resolved = entitlementResolver.resolveMissingVerifier(
                subject = subject,
                ownedPurchases = enriched,
                now = nowMillis,
            )
            cancelPendingSyncRetry()
            publishEntitlement(resolved)
            storePurchasesWithAuthoritativeSnapshot(
                subject = subject,
                ownedPurchases = enriched,
                cachedSnapshot = authoritativeCacheSnapshot,
            )
            emitFailure(failure)
            return BillingOutcome.failure(failure)
        }

        // Verification runs with the enriched purchases. If the verifier never invokes its
        // callback, this await and the mutex it holds stay suspended.
        val verificationResult = verifyWithServer(enriched, subject, context)
        staleSubjectSessionFailure(subjectSession, context, "verify_entitlement")?.let { return it }
        when (verificationResult) {
            is BillingOutcome.Failure -> {
                // A verifier failure stops any retry chain. The resolver picks the fallback
                // entitlement from the cached snapshot, the TTL and the local fallback window.
                cancelPendingSyncRetry()
                publishEntitlement(
                    entitlementResolver.resolveVerificationFailure(
                        subject = subject,
                        ownedPurchases = enriched,
                        cachedSnapshot = authoritativeCacheSnapshot,
                        entitlementMode = config.entitlementMode,
                        authoritativeCacheTtlMs = config.authoritativeCacheTtlMs,
                        localFallbackWindowMs = config.localFallbackWindowMs,
                        now = nowMillis,
                    ),
                )
                storePurchasesWithAuthoritativeSnapshot(
                    subject = subject,
                    ownedPurchases = enriched,
                    cachedSnapshot = authoritativeCacheSnapshot,
                )
                emitFailure(verificationResult.failure)
            }
            is BillingOutcome.Success -> {
                val decision = verificationResult.data
                when (decision.type) {
                    // The server has not caught up yet. A pending entitlement bounded by the local
                    // fallback window is published, and a delayed re-reconcile is scheduled when
                    // retries are allowed.
                    BillingVerificationDecisionType.PENDING_SYNC -> {
                        publishEntitlement(
                            entitlementResolver.resolvePendingServerSync(
                                subject = subject,
                                ownedPurchases = enriched,
                                entitlementMode = config.entitlementMode,
                                localFallbackWindowMs = config.localFallbackWindowMs,
                                now = nowMillis,
                                reason = decision.reason,
                            ),
                        )
                        storePurchasesWithAuthoritativeSnapshot(
                            subject = subject,
                            ownedPurchases = enriched,
                            cachedSnapshot = authoritativeCacheSnapshot,
                        )
                        schedulePendingSyncRetry(
                            ownedPurchases = enriched,
                            decision = decision,
                            context = context,
                            subjectSession = subjectSession,
                        )
                    }
                    // An AUTHORITATIVE decision must carry an entitlement with a final status. A
                    // missing entitlement or a non-final status gets the same fallback handling as
                    // a verifier failure, reported with the SDK code.
                    BillingVerificationDecisionType.AUTHORITATIVE -> {
                        val verifiedEntitlement = decision.entitlement
                        if (verifiedEntitlement == null) {
                            val failure = sdkFailure(
                                operation = BillingOperation.VERIFY_ENTITLEMENT,
                                code = 20007,
                                message = "AUTHORITATIVE verification decision requires a non-null entitlement",
                                retryable = false,
                                userActionRequired = false,
                            )
                            val resolved = entitlementResolver.resolveVerificationFailure(
                                subject = subject,
                                ownedPurchases = enriched,
                                cachedSnapshot = authoritativeCacheSnapshot,
                                entitlementMode = config.entitlementMode,
                                authoritativeCacheTtlMs = config.authoritativeCacheTtlMs,
                                localFallbackWindowMs = config.localFallbackWindowMs,
                                now = nowMillis,
                            )
                            cancelPendingSyncRetry()
                            publishEntitlement(resolved)
                            storePurchasesWithAuthoritativeSnapshot(
                                subject = subject,
                                ownedPurchases = enriched,
                                cachedSnapshot = authoritativeCacheSnapshot,
                            )
                            emitFailure(failure)
                        } else {
                            val malformedDecisionFailure =
                                validateAuthoritativeDecision(verifiedEntitlement)
                            if (malformedDecisionFailure != null) {
                                val resolved = entitlementResolver.resolveVerificationFailure(
                                    subject = subject,
                                    ownedPurchases = enriched,
                                    cachedSnapshot = authoritativeCacheSnapshot,
                                    entitlementMode = config.entitlementMode,
                                    authoritativeCacheTtlMs = config.authoritativeCacheTtlMs,
                                    localFallbackWindowMs = config.localFallbackWindowMs,
                                    now = nowMillis,
                                )
                                cancelPendingSyncRetry()
                                publishEntitlement(resolved)
                                storePurchasesWithAuthoritativeSnapshot(
                                    subject = subject,
                                    ownedPurchases = enriched,
                                    cachedSnapshot = authoritativeCacheSnapshot,
                                )
                                emitFailure(malformedDecisionFailure)
                            } else {
                                // Only this branch saves the newly resolved server snapshot into
                                // the store. Acknowledgement of granted purchases happens after
                                // that save.
                                cancelPendingSyncRetry()
                                val snapshot = entitlementResolver.resolveServerDecision(
                                    subject = subject,
                                    ownedPurchases = enriched,
                                    verifiedEntitlement = verifiedEntitlement,
                                    now = nowMillis,
                                )
                                publishEntitlement(snapshot)
                                store.save(
                                    subject.subjectKey,
                                    application.packageName,
                                    BillingStoreSnapshot(
                                        purchases = enriched,
                                        entitlement = snapshot,
                                    ),
                                )
                                maybeAcknowledgeGrantedPurchases(enriched, verifiedEntitlement)
                            }
                        }
                    }
                }
            }
        }
        // Verifier failures and malformed decisions are reported through emitFailure, yet the
        // method still returns success with the purchases. Only throttling returns early with
        // success; connection, query, missing-verifier and stale-subject cases return Failure.
        return BillingOutcome.success(enriched)
    }

    /**
     * Re-checks the verifier because it is internal and may be called directly. The start log
     * carries a hashed subject key. The verifier must invoke its callback exactly once, since a
     * second resume of the continuation throws.
     */
    internal suspend fun verifyWithServer(
        ownedPurchases: List<OwnedPurchase>,
        subject: BillingSubject,
        context: BillingReconcileContext,
    ): BillingOutcome<BillingVerificationDecision> {
        val verifier = config.entitlementVerifier ?: return BillingOutcome.failure(
            sdkFailure(
                operation = BillingOperation.VERIFY_ENTITLEMENT,
                code = 20004,
                message = "No entitlement verifier configured",
                attributes = mapOf("reconcileCause" to context.cause.name),
            ),
        )
        emitObservation(
            name = "billing_verify_start",
            level = BillingLogLevel.INFO,
            *toLogAttributes(
                context,
                "subject" to Redaction.shortHash(subject.subjectKey),
                "purchaseCount" to ownedPurchases.size.toString(),
            ),
        )
        return await<BillingVerificationDecision> { callback ->
            verifier.verify(
                BillingVerificationRequest(
                    ownedPurchases = ownedPurchases,
                    subject = subject,
                    packageName = application.packageName,
                    reconcileContext = context,
                ),
                callback,
            )
        }
    }

    /**
     * Skips the token when an acknowledgement for it is already in flight. The finally block
     * removes the token even on failure or cancellation, so a later reconcile can try again; a
     * success is not remembered here.
     */
    private suspend fun acknowledgeIfNeeded(purchaseToken: String) {
        if (!acknowledgedTokens.add(purchaseToken)) return
        try {
            when (
                val outcome = await<Unit> { callback ->
                    gateway.acknowledgePurchase(purchaseToken, callback)
                }
            ) {
                is BillingOutcome.Failure -> emitFailure(outcome.failure)
                is BillingOutcome.Success -> emitObservation(
                    "billing_acknowledge_success",
                    BillingLogLevel.INFO,
                    "token" to Redaction.shortHash(purchaseToken),
                )
            }
        } finally {
            acknowledgedTokens.remove(purchaseToken)
        }
    }

    /**
     * Validates against the current owned-purchases state and subject before connecting, so an
     * unknown or non-consumable token fails without any Play call.
     */
    private suspend fun consumeValidatedPurchase(purchaseToken: String): BillingOutcome<String> {
        val subjectSession = subjectSessions.current()
        val plan = consumptionValidator.plan(
            purchaseToken = purchaseToken,
            subjectKey = subjectSession.subject.subjectKey,
            ownedPurchases = _ownedPurchasesState.value.purchases,
        )
        if (!plan.canConsume) {
            return consumeValidationFailure(plan.blockReason.toConsumeFailureMessage())
        }
        when (val connectResult = ensureConnected()) {
            is BillingOutcome.Failure -> return connectResult
            is BillingOutcome.Success -> Unit
        }
        staleSubjectOperationFailure(
            subjectSession = subjectSession,
            operation = BillingOperation.CONSUME_PURCHASE,
            stage = "connect",
        )?.let { failure ->
            return failure
        }
        // After a successful consume, a forced CONSUME_SUCCESS reconcile runs; it waits for the
        // mutex when another reconcile is active. Its result is ignored, and the caller gets the
        // consume outcome.
        return when (
            val outcome = await<String> { callback ->
                gateway.consumePurchase(purchaseToken, callback)
            }
        ) {
            is BillingOutcome.Failure -> {
                emitFailure(outcome.failure)
                outcome
            }
            is BillingOutcome.Success -> {
                emitObservation(
                    "billing_consume_success",
                    BillingLogLevel.INFO,
                    "token" to Redaction.shortHash(purchaseToken),
                )
                reconcilePurchases(
                    context = BillingReconcileContext.of(BillingReconcileCause.CONSUME_SUCCESS),
                    force = true,
                )
                outcome
            }
        }
    }

    /**
     * Every consume validation failure uses the same SDK code and differs only in its message.
     */
    private fun consumeValidationFailure(message: String): BillingOutcome<String> {
        val failure = sdkFailure(
            operation = BillingOperation.CONSUME_PURCHASE,
            code = 20005,
            message = message,
        )
        emitFailure(failure)
        return BillingOutcome.failure(failure)
    }

    // Messages follow the declaration order of the block reasons.
    private fun PurchaseConsumptionBlockReason.toConsumeFailureMessage(): String =
        when (ordinal) {
            // Chosen by ordinal, so reordering or adding block reasons changes which message each
            // reason gets. An ordinal above 4 throws NoWhenBranchMatchedException.
            0 -> "Purchase cannot be consumed"
            1 -> "Purchase token is not owned by the current billing subject"
            2 -> "Only completed PURCHASED orders can be consumed"
            3 -> "Only INAPP purchases can be consumed"
            4 -> "Configured one-time product is not consumable"
            else -> throw NoWhenBranchMatchedException()
        }

    /**
     * Only publishes DISCONNECTED and logs a warning; no reconnect is attempted here. The next
     * operation's ensureConnected connects again when the gateway is not ready.
     */
    internal fun handleBillingServiceDisconnected() {
        if (closed.get()) return
        publishConnectionState(BillingConnectionState.DISCONNECTED)
        emitLog("billing_service_disconnected", BillingLogLevel.WARN)
    }

    /**
     * Called by the gateway for each purchase update. The flow is finished first, so the next
     * resume skips its reconcile no matter how the update turns out.
     */
    internal fun handlePurchasesUpdated(
        result: BillingResult,
        purchases: List<Purchase>?,
    ) {
        if (closed.get()) return
        finishPurchaseFlow()
        emitObservation(
            name = when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> "billing_purchase_updated"
                BillingClient.BillingResponseCode.USER_CANCELED -> "billing_purchase_canceled"
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "billing_purchase_already_owned"
                else -> "billing_purchase_update_failed"
            },
            level = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                BillingLogLevel.INFO
            } else {
                BillingLogLevel.WARN
            },
            "responseCode" to result.responseCode.toString(),
            "responseName" to BillingResponseNames.nameOf(result.responseCode),
            "count" to (purchases?.size ?: 0).toString(),
        )
        when (result.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> return
            BillingClient.BillingResponseCode.OK,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            -> {
                // This callback does not suspend, so the forced PURCHASE_UPDATE reconcile is
                // launched on the scope. ITEM_ALREADY_OWNED reconciles as OK does, so the owned
                // item is picked up.
                scope.launch {
                    reconcilePurchases(
                        BillingReconcileContext.of(BillingReconcileCause.PURCHASE_UPDATE),
                        force = true,
                    )
                }
            }
            else -> {
                // Any other code becomes a PLAY-source failure that carries Play's response code
                // and debug message.
                emitFailure(
                    BillingFailure(
                        BillingOperation.PURCHASE_UPDATE,
                        BillingFailureSource.PLAY,
                        result.responseCode,
                        result.debugMessage,
                        isRetryable = result.responseCode.isPlayRetryable(),
                    ),
                )
            }
        }
    }

    /**
     * Only these four codes count as retryable. For example NETWORK_ERROR gives true, and
     * ITEM_UNAVAILABLE gives false.
     */
    private fun Int.isPlayRetryable(): Boolean =
        this == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
            this == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
            this == BillingClient.BillingResponseCode.NETWORK_ERROR ||
            this == BillingClient.BillingResponseCode.ERROR

    /**
     * Clears any leftover skip, so only the purchase flow started here decides the next skip.
     */
    private fun markPurchaseFlowStarted() {
        purchaseFlowInProgress = true
        skipNextForegroundReconcile = false
    }

    /**
     * Sets the skip only when a flow was marked as started, so an update arriving without a launch
     * does not suppress the next foreground reconcile.
     */
    private fun finishPurchaseFlow() {
        if (!purchaseFlowInProgress) return
        purchaseFlowInProgress = false
        skipNextForegroundReconcile = true
    }

    /**
     * Any retry belongs to the previous subject, so it is cancelled first. The cached purchases
     * are published with lastUpdatedAtMillis 0, which keeps publishOwnedPurchasesState from
     * logging each purchase. When nothing is cached, the list is empty.
     */
    private fun restoreCachedState(subject: BillingSubject) {
        cancelPendingSyncRetry()
        val cached = store.load(subject.subjectKey, application.packageName)
        publishOwnedPurchasesState(
            OwnedPurchasesState(
                loading = false,
                purchases = cached?.purchases.orEmpty(),
                lastUpdatedAtMillis = 0L,
                reconcileContext = BillingReconcileContext.of(BillingReconcileCause.CACHE_RESTORE),
            ),
        )
        publishEntitlement(
            entitlementResolver.resolveCachedStateForRestore(
                subject = subject,
                cachedSnapshot = cached?.entitlement,
                authoritativeCacheTtlMs = config.authoritativeCacheTtlMs,
                now = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Only onActivityResumed acts. The flags are read inside the launched coroutine, and the
     * reconcile is not forced, so reconcileThrottleMs limits how often resumes query Play.
     */
    private fun registerLifecycleWatcher() {
        if (lifecycleRegistered) return
        lifecycleRegistered = true
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) {
                scope.launch {
                    // The purchase flow reconciles on its own, so the resume right after it is skipped.
                    if (purchaseFlowInProgress) return@launch
                    // The skip is one-shot: it absorbs exactly one resume and is then cleared.
                    if (skipNextForegroundReconcile) {
                        skipNextForegroundReconcile = false
                        return@launch
                    }
                    reconcilePurchases(
                        BillingReconcileContext.of(BillingReconcileCause.FOREGROUND),
                        force = false,
                    )
                }
            }
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        lifecycleCallbacks = callbacks
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    internal fun handleListenerError(error: Throwable) {
        emitLog(
            name = "billing_listener_error",
            level = BillingLogLevel.WARN,
            "message" to (error.message ?: error.javaClass.name),
        )
    }

    /**
     * The code used when an operation is attempted after close().
     */
    private fun runtimeClosedFailure(operation: BillingOperation): BillingFailure =
        sdkFailure(operation, 20011, "BillingSdk has been closed")

    /**
     * Every SDK-side failure is built here with source SDK. Unless the caller says otherwise, it
     * is not retryable and needs no user action.
     */
    private fun sdkFailure(
        operation: BillingOperation,
        code: Int,
        message: String,
        retryable: Boolean = false,
        userActionRequired: Boolean = false,
        attributes: Map<String, String> = emptyMap(),
    ): BillingFailure = BillingFailure(
        operation,
        BillingFailureSource.SDK,
        code,
        message,
        isRetryable = retryable,
        isUserActionRequired = userActionRequired,
        attributes = attributes,
    )

    // Rejects entitlement statuses (by declaration order) that are not final.
    private fun validateAuthoritativeDecision(verifiedEntitlement: VerifiedEntitlement): BillingFailure? =
        when (verifiedEntitlement.status.ordinal) {
            // Which statuses these ordinals are depends on the declaration order of the status
            // enum, so reordering that enum changes what gets rejected.
            0, 2, 3 -> sdkFailure(
                operation = BillingOperation.VERIFY_ENTITLEMENT,
                code = 20007,
                message = "Authoritative verification decision must use a final entitlement status",
                attributes = mapOf("status" to verifiedEntitlement.status.name),
            )
            else -> null
        }

    /**
     * For launch and consume. It returns null while the session is current. A stale result is only
     * logged at INFO and returned, not passed to emitFailure, so failure listeners do not see
     * discarded operations.
     */
    private fun staleSubjectOperationFailure(
        subjectSession: BillingSubjectSession,
        operation: BillingOperation,
        stage: String,
    ): BillingOutcome.Failure? {
        if (subjectSessions.isCurrent(subjectSession)) return null
        val currentSession = subjectSessions.current()
        val failure = sdkFailure(
            operation = operation,
            code = 20010,
            message = "Billing subject changed while the operation was in progress",
            retryable = true,
            attributes = mapOf(
                "stage" to stage,
                "oldSubject" to Redaction.shortHash(subjectSession.subject.subjectKey),
                "oldGeneration" to subjectSession.generation.toString(),
                "currentSubject" to Redaction.shortHash(currentSession.subject.subjectKey),
                "currentGeneration" to currentSession.generation.toString(),
            ),
        )
        emitLog(
            "billing_operation_stale_subject_discarded",
            BillingLogLevel.INFO,
            *failure.toEventAttributes(),
        )
        return BillingOutcome.Failure(failure)
    }

    /**
     * The reconcile version always reports operation QUERY_PURCHASES, even at the
     * verify_entitlement stage. The stage and cause attributes tell where the run stopped.
     */
    private fun staleSubjectSessionFailure(
        subjectSession: BillingSubjectSession,
        context: BillingReconcileContext,
        stage: String,
    ): BillingOutcome.Failure? {
        if (subjectSessions.isCurrent(subjectSession)) return null
        val currentSession = subjectSessions.current()
        val failure = sdkFailure(
            operation = BillingOperation.QUERY_PURCHASES,
            code = 20010,
            message = "Billing subject changed while reconciliation was in progress",
            retryable = true,
            attributes = mapOf(
                "stage" to stage,
                "reconcileCause" to context.cause.name,
                "oldSubject" to Redaction.shortHash(subjectSession.subject.subjectKey),
                "oldGeneration" to subjectSession.generation.toString(),
                "currentSubject" to Redaction.shortHash(currentSession.subject.subjectKey),
                "currentGeneration" to currentSession.generation.toString(),
            ),
        )
        emitLog(
            "billing_reconcile_stale_subject_discarded",
            BillingLogLevel.INFO,
            *failure.toEventAttributes(),
        )
        return BillingOutcome.Failure(failure)
    }

    /**
     * Fans out in a fixed order: failure flow, failure listeners, an ERROR log (subject to log
     * settings), and a telemetry event that log settings do not filter.
     */
    private fun emitFailure(failure: BillingFailure) {
        _failures.tryEmit(failure)
        failureListeners.dispatch(failure)
        emitLog(
            name = "billing_failure",
            level = BillingLogLevel.ERROR,
            *failure.toEventAttributes(),
        )
        emitTelemetryEvent("billing_failure", *failure.toEventAttributes())
    }

    /**
     * The fixed fields come first and the failure's own attributes after them. Since toMap keeps
     * the last value for a key, an attribute named code, for example, replaces the code field.
     */
    private fun BillingFailure.toEventAttributes(): Array<Pair<String, String>> {
        val failure = this
        return buildList {
            add("operation" to failure.operationName)
            add("source" to failure.source.name)
            add("code" to failure.code.toString())
            add("codeName" to failure.codeName)
            add("retryable" to failure.isRetryable.toString())
            add("userActionRequired" to failure.isUserActionRequired.toString())
            add("debugMessage" to failure.debugMessage)
            failure.attributes.forEach { (key, value) -> add(key to value) }
        }.toTypedArray()
    }

    /**
     * The caller's attributes come first, then the cause, so a caller-supplied cause key is
     * overwritten. The debug label is added only when it is not blank.
     */
    private fun toLogAttributes(
        context: BillingReconcileContext,
        vararg attributes: Pair<String, String>,
    ): Array<Pair<String, String>> = buildList {
        addAll(attributes)
        add("cause" to context.cause.name)
        if (context.debugLabel.isNotBlank()) {
            add("debugLabel" to context.debugLabel)
        }
    }.toTypedArray()

    /**
     * The log half is filtered by loggingEnabled and minLogLevel. The telemetry half is always
     * emitted, and reaches the sink only when reportEventsToSink is set.
     */
    private fun emitObservation(
        name: String,
        level: BillingLogLevel,
        vararg attributes: Pair<String, String>,
    ) {
        emitLog(name = name, level = level, *attributes)
        emitTelemetryEvent(name, *attributes)
    }

    /**
     * Compares declaration order. With minLevel INFO, any level declared before INFO is dropped,
     * and INFO or any level declared after it passes.
     */
    private fun isEnabledBy(level: BillingLogLevel, minLevel: BillingLogLevel): Boolean =
        level.ordinal >= minLevel.ordinal

    /**
     * Logging off or a level below the minimum drops the entry before it is built. Otherwise it
     * goes to the configured logger, the log flow and the log listeners.
     */
    internal fun emitLog(
        name: String,
        level: BillingLogLevel,
        vararg attributes: Pair<String, String>,
    ) {
        if (!config.loggingEnabled) return
        if (!isEnabledBy(level, config.minLogLevel)) return
        val entry = BillingLogEntry(
            name = name,
            level = level,
            attributes = attributes.toMap(),
        )
        config.logger.log(entry)
        _logs.tryEmit(entry)
        logListeners.dispatch(entry)
    }

    /**
     * The event flow and event listeners always receive the event; the external sink receives it
     * only when reportEventsToSink is true.
     */
    private fun emitTelemetryEvent(name: String, vararg attributes: Pair<String, String>) {
        val event = BillingEvent(
            name = name,
            attributes = attributes.toMap(),
        )
        if (config.reportEventsToSink) {
            config.eventSink.report(event)
        }
        _events.tryEmit(event)
        eventListeners.dispatch(event)
    }

    /**
     * The StateFlow suppresses a repeated equal value, but listeners are dispatched on every call.
     */
    private fun publishConnectionState(state: BillingConnectionState) {
        _connectionState.value = state
        connectionListeners.dispatch(state)
    }

    private fun publishCatalogState(state: BillingCatalogState) {
        _catalogState.value = state
        catalogListeners.dispatch(state)
    }

    /**
     * Each publish refreshes catalog eligibility. Per-purchase logs are written only for a
     * finished reconcile, meaning not loading and a timestamp above 0, so loading states and cache
     * restores stay quiet.
     */
    private fun publishOwnedPurchasesState(state: OwnedPurchasesState) {
        _ownedPurchasesState.value = state
        purchasesListeners.dispatch(state)
        refreshCatalogState(lastUpdatedAtMillis = System.currentTimeMillis())
        if (!state.loading && state.lastUpdatedAtMillis > 0L) {
            state.purchases.forEach { purchase ->
                emitLog(
                    "billing_owned_purchase",
                    BillingLogLevel.INFO,
                    "productId" to purchase.productId,
                    "orderId" to purchase.orderId,
                    "state" to purchase.purchaseState.name,
                    "acknowledged" to purchase.isAcknowledged.toString(),
                    "token" to Redaction.shortHash(purchase.purchaseToken),
                    "cause" to state.reconcileContext.key,
                )
            }
        }
    }

    /**
     * Each entitlement change also refreshes catalog eligibility and emits an observation that
     * carries a hashed subject key.
     */
    private fun publishEntitlement(snapshot: EntitlementSnapshot) {
        _entitlementState.value = snapshot
        entitlementListeners.dispatch(snapshot)
        refreshCatalogState(lastUpdatedAtMillis = System.currentTimeMillis())
        emitObservation(
            "billing_entitlement_update",
            BillingLogLevel.INFO,
            "status" to snapshot.status.name,
            "source" to snapshot.source.name,
            "verification" to snapshot.verificationState.name,
            "subject" to Redaction.shortHash(snapshot.subjectKey),
        )
    }

    /**
     * Eligibility is computed from the currently published purchases and entitlement, so a state
     * must be published before calling this for it to count. The defaults keep the current loading
     * flag and timestamp.
     */
    private fun refreshCatalogState(
        catalog: BillingCatalog = catalogRepository.currentCatalog(),
        loading: Boolean = _catalogState.value.loading,
        lastUpdatedAtMillis: Long = _catalogState.value.lastUpdatedAtMillis,
    ): BillingCatalog {
        val refreshedCatalog = launchValidator.applyCatalogEligibility(
            catalog = catalog,
            ownedPurchases = _ownedPurchasesState.value.purchases,
            currentEntitlement = _entitlementState.value,
            oneTimePlanApplicableLookup = catalogRepository::resolveSpec,
            subscriptionAndNonConsumablePolicy = config.subscriptionAndNonConsumablePolicy,
            sameSubscriptionBasePlanPolicy = config.sameSubscriptionBasePlanPolicy,
        )
        publishCatalogState(
            BillingCatalogState(
                loading = loading,
                catalog = refreshedCatalog,
                lastUpdatedAtMillis = lastUpdatedAtMillis,
            ),
        )
        return refreshedCatalog
    }

    /**
     * AUTO_AFTER_GRANT and AUTO_IMMEDIATE_LOCAL_ONLY both acknowledge here, since no server grant
     * exists in this mode. Each token gets its own coroutine, so one failed acknowledgement does
     * not block the rest.
     */
    private fun maybeAcknowledgeLocalOnlyPurchases(ownedPurchases: List<OwnedPurchase>) {
        if (config.entitlementMode != BillingEntitlementMode.LOCAL_ONLY) return
        when (config.acknowledgementPolicy) {
            BillingAcknowledgementPolicy.MANUAL -> Unit
            BillingAcknowledgementPolicy.AUTO_AFTER_GRANT,
            BillingAcknowledgementPolicy.AUTO_IMMEDIATE_LOCAL_ONLY,
            -> {
                acknowledgementPlanner.planLocalOnly(ownedPurchases).forEach { purchaseToken ->
                    scope.launch { acknowledgeIfNeeded(purchaseToken) }
                }
            }
            else -> Unit
        }
    }

    /**
     * Any policy other than MANUAL acknowledges the tokens the planner selects from the verified
     * entitlement, each in its own coroutine.
     */
    private fun maybeAcknowledgeGrantedPurchases(
        ownedPurchases: List<OwnedPurchase>,
        verifiedEntitlement: VerifiedEntitlement,
    ) {
        if (config.acknowledgementPolicy == BillingAcknowledgementPolicy.MANUAL) return
        acknowledgementPlanner.planServerGranted(
            ownedPurchases = ownedPurchases,
            verifiedEntitlement = verifiedEntitlement,
        ).forEach { purchaseToken ->
            scope.launch { acknowledgeIfNeeded(purchaseToken) }
        }
    }

    /**
     * Saves exactly the snapshot passed in, which may be null. It is not the entitlement just
     * published.
     */
    private fun storePurchasesWithAuthoritativeSnapshot(
        subject: BillingSubject,
        ownedPurchases: List<OwnedPurchase>,
        cachedSnapshot: EntitlementSnapshot?,
    ) {
        store.save(
            subject.subjectKey,
            application.packageName,
            BillingStoreSnapshot(
                purchases = ownedPurchases,
                entitlement = cachedSnapshot,
            ),
        )
    }

    /**
     * Converts one Play purchase into the SDK model. The product id is the first listed product,
     * or "" when there is none. The constructor is called positionally, so argument order must
     * match OwnedPurchase's declaration.
     */
    private fun TypedPurchase.toOwnedPurchase(
        subject: BillingSubject,
        now: Long,
        existing: OwnedPurchase?,
    ): OwnedPurchase {
        val playPurchase = purchase
        val productId = playPurchase.products.firstOrNull() ?: ""
        val accountIdentifiers = playPurchase.accountIdentifiers
        val billingProductType = productType.toBillingProductType()
        val purchaseState = playPurchase.purchaseState.toBillingPurchaseState()
        // Keeps the first time a PURCHASED state was observed across reconciles.
        val firstPurchasedObservedAtMillis = if (purchaseState == BillingPurchaseState.PURCHASED) {
            // Example: the previous observation was PURCHASED with a first-purchased time of 0 and
            // a last-observed time of 5000, so the result is 5000. With no previous entry, or a
            // previous non-PURCHASED one, the result is now.
            existing
                ?.takeIf { it.purchaseState == BillingPurchaseState.PURCHASED }
                ?.let { previous ->
                    previous.firstPurchasedObservedAtMillis.takeIf { it > 0L }
                        ?: previous.lastObservedAtMillis.takeIf { it > 0L }
                }
                ?: now
        } else {
            0L
        }
        val oneTimePurchaseMode = catalogRepository.oneTimePurchaseMode(productId, billingProductType)
        // Any exception from these getters falls back to false instead of failing the whole
        // reconcile.
        val autoRenewing = runCatching { playPurchase.isAutoRenewing }.getOrDefault(false)
        val suspended = runCatching { playPurchase.isSuspended }.getOrDefault(false)
        return OwnedPurchase(
            productId,
            billingProductType,
            oneTimePurchaseMode,
            playPurchase.purchaseToken,
            playPurchase.quantity,
            purchaseState,
            playPurchase.isAcknowledged,
            false,
            playPurchase.purchaseTime,
            now,
            subject.subjectKey,
            accountIdentifiers?.obfuscatedAccountId ?: "",
            accountIdentifiers?.obfuscatedProfileId ?: "",
            "",
            autoRenewing,
            false,
            suspended,
            playPurchase.purchaseState,
            playPurchase.originalJson,
            firstPurchasedObservedAtMillis,
            playPurchase.orderId ?: "",
        )
    }

    /**
     * Called only for PENDING_SYNC decisions. Retries are disabled when the maximum attempt count
     * is 0 or less.
     */
    private fun schedulePendingSyncRetry(
        ownedPurchases: List<OwnedPurchase>,
        decision: BillingVerificationDecision,
        context: BillingReconcileContext,
        subjectSession: BillingSubjectSession,
    ) {
        val subject = subjectSession.subject
        if (config.pendingSyncMaxRetryAttempts <= 0) {
            cancelPendingSyncRetry()
            emitLog(
                "billing_verify_retry_disabled",
                BillingLogLevel.DEBUG,
                *toLogAttributes(
                    context,
                    "subject" to Redaction.shortHash(subject.subjectKey),
                ),
            )
            return
        }
        // Only completed, unsuspended purchases justify waiting for the server. When none exist,
        // the chain is stopped.
        val retryablePurchases = ownedPurchases.filter {
            it.purchaseState == BillingPurchaseState.PURCHASED && !it.suspended
        }
        if (retryablePurchases.isEmpty()) {
            cancelPendingSyncRetry()
            emitLog(
                "billing_verify_retry_skipped",
                BillingLogLevel.DEBUG,
                *toLogAttributes(
                    context,
                    "subject" to Redaction.shortHash(subject.subjectKey),
                    "reason" to "no_retryable_purchase",
                ),
            )
            return
        }
        val fingerprint = pendingSyncFingerprint(retryablePurchases)
        // The counter continues only for the same subject key, session generation and fingerprint;
        // any change starts again at 1. Example: with a maximum of 3, repeated identical decisions
        // give attempts 1, 2 and 3, then attempt 4 is logged as exhausted and the state is reset,
        // so a later decision starts again at 1.
        val attempt = if (
            pendingSyncRetrySubjectKey == subject.subjectKey &&
            pendingSyncRetrySubjectGeneration == subjectSession.generation &&
            pendingSyncRetryFingerprint == fingerprint
        ) {
            pendingSyncRetryAttempt + 1
        } else {
            1
        }
        if (attempt > config.pendingSyncMaxRetryAttempts) {
            cancelPendingSyncRetry()
            emitLog(
                "billing_verify_retry_exhausted",
                BillingLogLevel.WARN,
                *toLogAttributes(
                    context,
                    "subject" to Redaction.shortHash(subject.subjectKey),
                    "attempt" to attempt.toString(),
                    "maxAttempts" to config.pendingSyncMaxRetryAttempts.toString(),
                ),
            )
            return
        }
        // The server's retryAfterMillis wins when positive. Example: 0 falls back to
        // pendingSyncRetryDelayMs.
        val delayMs = decision.retryAfterMillis.takeIf { it > 0L } ?: config.pendingSyncRetryDelayMs
        // Cancels the old job but keeps the bookkeeping, which is overwritten right below.
        cancelPendingSyncRetry(resetState = false)
        pendingSyncRetrySubjectKey = subject.subjectKey
        pendingSyncRetrySubjectGeneration = subjectSession.generation
        pendingSyncRetryFingerprint = fingerprint
        pendingSyncRetryAttempt = attempt
        val reason = decision.reason
        emitObservation(
            "billing_verify_pending_sync",
            BillingLogLevel.INFO,
            *toLogAttributes(
                context,
                "subject" to Redaction.shortHash(subject.subjectKey),
                "attempt" to attempt.toString(),
                "delayMs" to delayMs.toString(),
                "reason" to (if (reason.isBlank()) "server_sync_pending" else reason),
            ),
        )
        // delay is cancellable, so cancelPendingSyncRetry during the wait stops the retry before
        // it reconciles.
        pendingSyncRetryJob = scope.launch {
            delay(delayMs)
            if (!shouldRunPendingSyncRetry(subjectSession, fingerprint, attempt)) return@launch
            // Detach first so the reconcile below does not cancel the running retry.
            pendingSyncRetryJob = null
            // Forced past the throttle. When this reconcile gets PENDING_SYNC again, it schedules
            // the next attempt.
            reconcilePurchases(
                BillingReconcileContext.of(BillingReconcileCause.PENDING_SYNC_RETRY),
                force = true,
            )
        }
    }

    /**
     * A due retry runs only if its session is still current, it is still the scheduled attempt,
     * and the purchases that justified it are unchanged.
     */
    internal fun shouldRunPendingSyncRetry(
        subjectSession: BillingSubjectSession,
        fingerprint: String,
        attempt: Int,
    ): Boolean {
        if (
            !subjectSessions.isCurrent(subjectSession) ||
            subjectSession.subject.subjectKey != pendingSyncRetrySubjectKey ||
            subjectSession.generation != pendingSyncRetrySubjectGeneration
        ) {
            cancelPendingSyncRetry()
            return false
        }
        // A mismatch means a newer schedule replaced this one. The newer retry is left running.
        if (pendingSyncRetryFingerprint != fingerprint || pendingSyncRetryAttempt != attempt) {
            return false
        }
        // Recomputed from the live purchase state. If the retryable set changed since scheduling,
        // the chain is cancelled.
        val retryablePurchases = _ownedPurchasesState.value.purchases.filter {
            it.purchaseState == BillingPurchaseState.PURCHASED && !it.suspended
        }
        if (pendingSyncFingerprint(retryablePurchases) != fingerprint) {
            cancelPendingSyncRetry()
            return false
        }
        return true
    }

    /**
     * Tokens are sorted first, so the fingerprint does not depend on list order. Each purchase
     * becomes productId:type:state:token, and the entries are joined with "|".
     */
    private fun pendingSyncFingerprint(ownedPurchases: List<OwnedPurchase>): String =
        ownedPurchases
            .sortedBy { it.purchaseToken }
            .joinToString("|") { purchase ->
                listOf(
                    purchase.productId,
                    purchase.productType.name,
                    purchase.purchaseState.name,
                    purchase.purchaseToken,
                ).joinToString(":")
            }

    /**
     * resetState false is used only when rescheduling, where the new bookkeeping is written
     * immediately afterwards.
     */
    private fun cancelPendingSyncRetry(resetState: Boolean = true) {
        pendingSyncRetryJob?.cancel()
        pendingSyncRetryJob = null
        if (resetState) {
            pendingSyncRetrySubjectKey = ""
            pendingSyncRetrySubjectGeneration = -1L
            pendingSyncRetryFingerprint = ""
            pendingSyncRetryAttempt = 0
        }
    }
}
