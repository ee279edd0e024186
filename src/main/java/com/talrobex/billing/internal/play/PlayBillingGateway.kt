/*
 * Wraps a Play Billing client so the rest of the library gets results as BillingOutcome values
 * through BillingCallback instead of raw BillingResult codes. Connecting is shared state: closed,
 * connecting and readyCallbacks let several callers wait on one startConnection attempt, and close
 * fails anyone still waiting. Catalog queries are split by product type and run one after another,
 * owned-purchase queries run subscriptions first and then in-app items, and any Play error is
 * turned into a BillingFailure by toPlayFailure. launchPurchase checks isReady itself and fails
 * rather than connecting, so callers must connect first. Purchase updates from Play are forwarded
 * to the constructor's listener until close is called.
 */
package com.talrobex.billing.internal.play

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.talrobex.billing.BillingCallback
import com.talrobex.billing.BillingFailure
import com.talrobex.billing.BillingFailureSource
import com.talrobex.billing.BillingOperation
import com.talrobex.billing.BillingOutcome
import com.talrobex.billing.BillingProductSpec
import com.talrobex.billing.BillingReplacementMode
import com.talrobex.billing.BillingSubject
import com.talrobex.billing.LaunchPurchaseRequest
import com.talrobex.billing.LaunchPurchaseResult
import com.talrobex.billing.SubscriptionChangeRequest
import com.talrobex.billing.UnfetchedCatalogProduct
import com.talrobex.billing.internal.BillingResponseNames
import com.talrobex.billing.internal.catalog.OfferHandle

/**
 * The gateway registers itself as the client's PurchasesUpdatedListener, so purchase results reach
 * purchaseUpdatesListener through onPurchasesUpdated. serviceDisconnectedListener is called only
 * on a service disconnect while the gateway is still open.
 */
internal class PlayBillingGateway(
    application: Application,
    private val purchaseUpdatesListener: (BillingResult, List<Purchase>?) -> Unit,
    private val serviceDisconnectedListener: () -> Unit,
) : PurchasesUpdatedListener {
    /**
     * One client exists per gateway for its whole life, and close ends its connection. Pending
     * purchases are enabled for one-time products and prepaid plans.
     */
    private val billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Once set, closed is never cleared: connect then fails at once and purchase updates are
     * dropped.
     */
    private var closed = false

    /**
     * Stops a second startConnection while one is still running. It is cleared when setup
     * finishes, when the service disconnects, and on close.
     */
    private var connecting = false

    /**
     * Callers waiting for the running connection attempt. The list is emptied in
     * onBillingSetupFinished or close, and every waiter gets the same outcome.
     */
    private val readyCallbacks = mutableListOf<BillingCallback<Unit>>()

    val isReady: Boolean
        get() = billingClient.isReady

    /**
     * Calling close more than once does nothing after the first call. Waiting callers are failed
     * before endConnection, so none is left waiting.
     */
    fun close() {
        if (closed) {
            return
        }
        closed = true
        connecting = false
        // The list is copied and cleared before any callback runs, so it ends up empty whatever
        // the callbacks do.
        val callbacks = readyCallbacks.toList()
        readyCallbacks.clear()
        val failure = closedFailure()
        callbacks.forEach { callback -> callback.onResult(BillingOutcome.failure(failure)) }
        billingClient.endConnection()
    }

    /**
     * Three cases: a closed gateway fails at once, a ready client succeeds at once, and otherwise
     * the caller is queued. A null callback still starts a connection, but nobody is told the
     * result.
     */
    fun connect(callback: BillingCallback<Unit>?) {
        if (closed) {
            callback?.onResult(BillingOutcome.failure(closedFailure()))
            return
        }
        if (billingClient.isReady) {
            callback?.onResult(BillingOutcome.success(Unit))
            return
        }
        // The callback is queued even while connecting, so a second caller gets the result of the
        // attempt already running.
        if (callback != null) {
            readyCallbacks.add(callback)
        }
        if (connecting) {
            return
        }

        connecting = true
        billingClient.startConnection(object : BillingClientStateListener {
            // A disconnect does not settle queued callbacks. They stay in readyCallbacks until a
            // later setup finishes or close runs.
            override fun onBillingServiceDisconnected() {
                connecting = false
                if (!closed) {
                    serviceDisconnectedListener()
                }
            }

            // Every waiter gets the same outcome, so one setup result settles all callers queued
            // during that attempt.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                connecting = false
                val callbacks = readyCallbacks.toList()
                readyCallbacks.clear()

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    callbacks.forEach { callback -> callback.onResult(BillingOutcome.success(Unit)) }
                    return
                }

                // For example, SERVICE_UNAVAILABLE gives isRetryable true, while
                // BILLING_UNAVAILABLE gives false. Unlike toPlayFailure, this failure does not set
                // isUserActionRequired.
                val failure = BillingFailure(
                    operation = BillingOperation.CONNECT,
                    source = BillingFailureSource.PLAY,
                    responseCode = billingResult.responseCode,
                    message = billingResult.debugMessage,
                    isRetryable = isPlayRetryable(billingResult.responseCode),
                )
                callbacks.forEach { callback -> callback.onResult(BillingOutcome.failure(failure)) }
            }
        })
    }

    /**
     * Specs are deduplicated by type and id, then grouped by type in order of first appearance.
     * For example, [A subs, A subs, B inapp] becomes [[A]] and [[B]], giving two requests. An
     * empty or fully duplicate input has no specs left and succeeds with empty lists without using
     * the client.
     */
    fun queryCatalog(
        specs: List<BillingProductSpec>,
        callback: BillingCallback<PlayCatalogResponse>,
    ) {
        val uniqueSpecs = specs
            .distinctBy { spec -> spec.productType to spec.productId }
        if (uniqueSpecs.isEmpty()) {
            callback.onResult(BillingOutcome.success(PlayCatalogResponse(emptyList(), emptyList())))
            return
        }

        val groups = uniqueSpecs.groupBy { spec -> spec.productType }.values.toList()
        queryCatalogGroups(
            groups = groups,
            index = 0,
            successfulProducts = mutableListOf(),
            unfetchedProducts = mutableListOf(),
            callback = callback
        )
    }

    /**
     * This is one step of the chain. The two mutable lists are shared by every step and collect
     * results until index reaches groups.size, when one success is delivered.
     */
    private fun queryCatalogGroups(
        groups: List<List<BillingProductSpec>>,
        index: Int,
        successfulProducts: MutableList<ProductDetails>,
        unfetchedProducts: MutableList<UnfetchedCatalogProduct>,
        callback: BillingCallback<PlayCatalogResponse>,
    ) {
        if (index >= groups.size) {
            callback.onResult(
                BillingOutcome.success(
                    PlayCatalogResponse(
                        successfulProducts = successfulProducts,
                        unfetchedProducts = unfetchedProducts,
                    )
                )
            )
            return
        }

        val group = groups[index]
        // groupBy never makes an empty group, so first() always has an element, and every spec in
        // the group has this type.
        val productType = group.first().productType
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                group.map { spec ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(spec.productId)
                        .setProductType(spec.productType.toPlayType())
                        .build()
                }
            )
            .build()
        // If any group fails, the results collected so far are thrown away. Later groups are not
        // queried, and the caller gets a single failure.
        billingClient.queryProductDetailsAsync(params) { billingResult, queryResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Unfetched entries take the group's productType, because Play's unfetched entry
                // is read here only for its id and status code.
                successfulProducts.addAll(queryResult.productDetailsList)
                unfetchedProducts.addAll(
                    queryResult.unfetchedProductList.map { product ->
                        UnfetchedCatalogProduct(
                            product.productId,
                            productType,
                            product.statusCode,
                            BillingResponseNames.nameOf(product.statusCode),
                        )
                    }
                )
                // Groups are queried one after another, one product type per request.
                queryCatalogGroups(
                    groups = groups,
                    index = index + 1,
                    successfulProducts = successfulProducts,
                    unfetchedProducts = unfetchedProducts,
                    callback = callback,
                )
            } else {
                callback.onResult(
                    BillingOutcome.failure(billingResult.toPlayFailure(operation = BillingOperation.QUERY_CATALOG))
                )
            }
        }
    }

    /**
     * Runs synchronously. Success means only that the purchase screen was launched; the purchase
     * itself arrives later through onPurchasesUpdated.
     */
    fun launchPurchase(
        activity: Activity,
        subject: BillingSubject,
        offerHandle: OfferHandle,
        request: LaunchPurchaseRequest,
    ): BillingOutcome<LaunchPurchaseResult> {
        // The gateway does not try to connect here, so the caller must call connect first. This
        // SDK-sourced failure is marked retryable and carries the product id and offer key for
        // debugging.
        if (!billingClient.isReady) {
            return BillingOutcome.failure(
                BillingFailure(
                    operation = BillingOperation.LAUNCH_PURCHASE,
                    source = BillingFailureSource.SDK,
                    responseCode = 20006,
                    message = "BillingClient is not ready",
                    isRetryable = true,
                    debugMetadata = mapOf(
                        "productId" to request.offerRef.productId,
                        "offerRef" to request.offerRef.stableKey,
                    ),
                )
            )
        }

        // An empty offer token is never passed to Play. In that case only the product details are
        // set.
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(offerHandle.productDetails)
            .also { productParams -> if (offerHandle.offerToken.isNotEmpty()) productParams.setOfferToken(offerHandle.offerToken) }

        val flowBuilder = BillingFlowParams.newBuilder()
            .setIsOfferPersonalized(request.personalizedOffer)
            .also { flow -> if (subject.obfuscatedAccountId.isNotEmpty()) flow.setObfuscatedAccountId(subject.obfuscatedAccountId) }
            .also { flow -> if (subject.obfuscatedProfileId.isNotEmpty()) flow.setObfuscatedProfileId(subject.obfuscatedProfileId) }

        val changeRequest = request.changeSubscription
        // A subscription change always sends the old purchase token. Product replacement params
        // are added only for a mode other than PLAY_CONSOLE_DEFAULT, which keeps
        // toPlayReplacementMode away from its error branch.
        if (changeRequest != null) {
            val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(changeRequest.oldPurchaseToken)
                .build()
            flowBuilder.setSubscriptionUpdateParams(updateParams)

            if (changeRequest.replacementMode != BillingReplacementMode.PLAY_CONSOLE_DEFAULT) {
                productParams.setSubscriptionProductReplacementParams(changeRequest.toPlayReplacementParams())
            }
        }
        flowBuilder.setProductDetailsParamsList(listOf(productParams.build()))

        val launchResult = billingClient.launchBillingFlow(activity, flowBuilder.build())
        return if (launchResult.responseCode == BillingClient.BillingResponseCode.OK) {
            BillingOutcome.success(
                LaunchPurchaseResult(
                    responseCode = launchResult.responseCode,
                    responseCodeName = BillingResponseNames.nameOf(launchResult.responseCode),
                    debugMessage = launchResult.debugMessage,
                )
            )
        } else {
            BillingOutcome.failure(
                launchResult.toPlayFailure(
                    operation = BillingOperation.LAUNCH_PURCHASE,
                    debugMetadata = mapOf(
                        "productId" to request.offerRef.productId,
                        "offerRef" to request.offerRef.stableKey,
                    ),
                )
            )
        }
    }

    /**
     * No readiness or closed check happens here. Any non-OK result becomes an ACKNOWLEDGE_PURCHASE
     * failure.
     */
    fun acknowledgePurchase(purchaseToken: String, callback: BillingCallback<Unit>) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                callback.onResult(BillingOutcome.success(Unit))
            } else {
                callback.onResult(
                    BillingOutcome.failure(billingResult.toPlayFailure(operation = BillingOperation.ACKNOWLEDGE_PURCHASE))
                )
            }
        }
    }

    /**
     * On success the outcome carries the token that Play returns in its callback, not the argument
     * passed in.
     */
    fun consumePurchase(purchaseToken: String, callback: BillingCallback<String>) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.consumeAsync(params) { billingResult, token ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                callback.onResult(BillingOutcome.success(token))
            } else {
                callback.onResult(
                    BillingOutcome.failure(billingResult.toPlayFailure(operation = BillingOperation.CONSUME_PURCHASE))
                )
            }
        }
    }

    /**
     * Subscriptions are queried first, and in-app items only after they succeed. The first failure
     * is passed through unchanged. For example, 2 subscriptions and 1 in-app purchase give a batch
     * of 3, with the subscriptions first.
     */
    fun queryOwnedPurchases(callback: BillingCallback<PlayPurchaseBatch>) {
        queryPurchasesForType(
            productType = BillingClient.ProductType.SUBS,
            callback = BillingCallback { subsOutcome ->
                if (subsOutcome is BillingOutcome.Failure) {
                    callback.onResult(subsOutcome)
                } else {
                    queryPurchasesForType(
                        productType = BillingClient.ProductType.INAPP,
                        callback = BillingCallback { inappOutcome ->
                            if (inappOutcome is BillingOutcome.Failure) {
                                callback.onResult(inappOutcome)
                            } else {
                                // This branch runs only when neither outcome is a Failure, so both
                                // are read as Success.
                                val subsPurchases = (subsOutcome as BillingOutcome.Success<List<Purchase>>).data
                                val inappPurchases = (inappOutcome as BillingOutcome.Success<List<Purchase>>).data
                                val purchases = subsPurchases.map { purchase ->
                                    TypedPurchase(purchase, BillingClient.ProductType.SUBS)
                                } + inappPurchases.map { purchase ->
                                    TypedPurchase(purchase, BillingClient.ProductType.INAPP)
                                }
                                callback.onResult(BillingOutcome.success(PlayPurchaseBatch(purchases)))
                            }
                        },
                    )
                }
            },
        )
    }

    /**
     * After close, updates from Play are ignored and the listener is not called.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (closed) {
            return
        }
        purchaseUpdatesListener(billingResult, purchases)
    }

    /**
     * Suspended subscriptions are included by default for SUBS. If that request returns
     * FEATURE_NOT_SUPPORTED, it runs again once with the flag false. Because the retry has the
     * flag false, it cannot retry again.
     */
    private fun queryPurchasesForType(
        productType: String,
        includeSuspendedSubscriptions: Boolean = productType == BillingClient.ProductType.SUBS,
        callback: BillingCallback<List<Purchase>>,
    ) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .also { builder ->
                if (productType == BillingClient.ProductType.SUBS && includeSuspendedSubscriptions) {
                    builder.includeSuspendedSubscriptions(true)
                }
            }
            .build()

        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                callback.onResult(BillingOutcome.success(purchases))
            } else if (productType == BillingClient.ProductType.SUBS &&
                includeSuspendedSubscriptions &&
                billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
            ) {
                // Retry without suspended subscriptions when the device does not support them.
                queryPurchasesForType(
                    productType = productType,
                    includeSuspendedSubscriptions = false,
                    callback = callback,
                )
            } else {
                callback.onResult(
                    BillingOutcome.failure(
                        billingResult.toPlayFailure(
                            operation = BillingOperation.QUERY_PURCHASES,
                            debugMetadata = mapOf("productType" to productType),
                        )
                    )
                )
            }
        }
    }

    /**
     * Only reached from launchPurchase when the mode is not PLAY_CONSOLE_DEFAULT.
     */
    private fun SubscriptionChangeRequest.toPlayReplacementParams(): BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams =
        BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
            .setOldProductId(oldProductId)
            .setReplacementMode(replacementMode.toPlayReplacementMode())
            .build()

    // Maps to the Play Billing replacement mode values.
    private fun BillingReplacementMode.toPlayReplacementMode(): Int = when (this) {
        // error throws IllegalStateException, so this mode must be filtered out before conversion.
        BillingReplacementMode.PLAY_CONSOLE_DEFAULT ->
            error("PLAY_CONSOLE_DEFAULT should not be converted to a runtime replacement mode")
        BillingReplacementMode.WITH_TIME_PRORATION -> 1
        BillingReplacementMode.CHARGE_PRORATED_PRICE -> 2
        BillingReplacementMode.WITHOUT_PRORATION -> 3
        BillingReplacementMode.CHARGE_FULL_PRICE -> 4
        BillingReplacementMode.DEFERRED -> 5
    }

    /**
     * This shared mapping turns a Play result into a failure. The response code and debug message
     * are copied, and both flags come from the two classifiers below.
     */
    private fun BillingResult.toPlayFailure(
        operation: BillingOperation,
        debugMetadata: Map<String, String> = emptyMap(),
    ): BillingFailure = BillingFailure(
        operation = operation,
        source = BillingFailureSource.PLAY,
        responseCode = responseCode,
        message = debugMessage,
        isRetryable = isPlayRetryable(responseCode),
        isUserActionRequired = isPlayUserActionRequired(responseCode),
        debugMetadata = debugMetadata,
    )

    /**
     * Used by both close and connect, and always labeled as a CONNECT failure from the SDK.
     */
    private fun closedFailure(): BillingFailure = BillingFailure(
        operation = BillingOperation.CONNECT,
        source = BillingFailureSource.SDK,
        responseCode = 20011,
        message = "BillingClient has been closed",
    )

    /**
     * Exactly four codes are treated as retryable: SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE,
     * NETWORK_ERROR and ERROR. Every other code, including USER_CANCELED, gives false.
     */
    private fun isPlayRetryable(responseCode: Int): Boolean =
        responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
            responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
            responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR ||
            responseCode == BillingClient.BillingResponseCode.ERROR

    /**
     * Only BILLING_UNAVAILABLE and ITEM_ALREADY_OWNED are marked as needing user action.
     */
    private fun isPlayUserActionRequired(responseCode: Int): Boolean =
        responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
            responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
}
