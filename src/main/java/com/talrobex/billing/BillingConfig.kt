/*
 * Holds the fixed settings of the billing library, which can only be created through the nested
 * Builder because the constructor is private. The Builder starts every setting at a default and
 * lets callers change settings with chained setters, each of which returns the Builder. Product
 * specs are collected with the add methods or with setInitialCatalog. build() is the single point
 * where numeric settings are checked and the catalog is merged, so bad values pass the setters and
 * only fail there with IllegalArgumentException. The built object's catalog is a new list, so
 * later Builder edits do not reach it.
 */
package com.talrobex.billing

import com.talrobex.billing.internal.store.SharedPreferencesBillingStore

/**
 * Every property is read-only, and the only way to create an instance is Builder.build(), which
 * has already checked the ranges and the catalog.
 */
class BillingConfig private constructor(
    val initialCatalog: List<BillingProductSpec>,
    val subjectProvider: BillingSubjectProvider,
    val entitlementVerifier: BillingEntitlementVerifier?,
    val storeFactory: BillingStoreFactory,
    val entitlementMode: BillingEntitlementMode,
    val acknowledgementPolicy: BillingAcknowledgementPolicy,
    val subscriptionAndNonConsumablePolicy: BillingSubscriptionAndNonConsumablePolicy,
    val sameSubscriptionBasePlanPolicy: BillingSameSubscriptionBasePlanPolicy,
    val reconnectOnForeground: Boolean,
    val autoReconcileOnConnect: Boolean,
    val reconcileThrottleMs: Long,
    val localFallbackWindowMs: Long,
    val authoritativeCacheTtlMs: Long,
    val pendingSyncRetryDelayMs: Long,
    val pendingSyncMaxRetryAttempts: Int,
    val loggingEnabled: Boolean,
    val minLogLevel: BillingLogLevel,
    val logger: BillingLogger,
    val reportEventsToSink: Boolean,
    val eventSink: BillingEventSink
) {

    class Builder {
        /**
         * Holds specs in the order they were added and may contain duplicates until build() merges
         * them by product type and id.
         */
        private val initialCatalog = mutableListOf<BillingProductSpec>()
        /**
         * When no provider is set, this default treats every caller as the same fixed subject.
         */
        private var subjectProvider: BillingSubjectProvider = BillingSubjectProvider { BillingSubject("anonymous") }
        private var entitlementVerifier: BillingEntitlementVerifier? = null
        /**
         * When no factory is set, this default creates a SharedPreferencesBillingStore from the
         * context it is given.
         */
        private var storeFactory: BillingStoreFactory = BillingStoreFactory { context ->
            SharedPreferencesBillingStore(context)
        }
        private var entitlementMode = BillingEntitlementMode.SERVER_AUTHORITY_WITH_LOCAL_FALLBACK
        private var acknowledgementPolicy = BillingAcknowledgementPolicy.AUTO_AFTER_GRANT
        private var subscriptionAndNonConsumablePolicy = BillingSubscriptionAndNonConsumablePolicy.MUTUALLY_EXCLUSIVE
        private var sameSubscriptionBasePlanPolicy = BillingSameSubscriptionBasePlanPolicy.MUTUALLY_EXCLUSIVE
        private var reconnectOnForeground = true
        private var autoReconcileOnConnect = true
        /**
         * 10_000 ms is ten seconds.
         */
        private var reconcileThrottleMs = 10_000L
        /**
         * 5 * 60 * 1000 is 300,000 ms, which is five minutes.
         */
        private var localFallbackWindowMs = 5 * 60 * 1000L
        /**
         * 24 * 60 * 60 * 1000 is 86,400,000 ms, which is one day.
         */
        private var authoritativeCacheTtlMs = 24 * 60 * 60 * 1000L
        /**
         * 3_000 ms is three seconds.
         */
        private var pendingSyncRetryDelayMs = 3_000L
        /**
         * This is a count of attempts, not a time, and zero passes build().
         */
        private var pendingSyncMaxRetryAttempts = 3
        private var loggingEnabled = true
        private var minLogLevel = BillingLogLevel.INFO
        private var logger: BillingLogger = AndroidBillingLogger()
        private var reportEventsToSink = true
        private var eventSink: BillingEventSink = NoOpBillingEventSink

        /**
         * Shorthand for addOneTimeProduct with CONSUMABLE that returns the Builder for chaining.
         */
        fun addConsumableProduct(productId: String) = apply {
            addOneTimeProduct(productId, BillingOneTimePurchaseMode.CONSUMABLE)
        }

        fun addNonConsumableProduct(productId: String) = apply {
            addOneTimeProduct(productId, BillingOneTimePurchaseMode.NON_CONSUMABLE)
        }

        @JvmOverloads
        fun addOneTimeProduct(
            productId: String,
            oneTimePurchaseMode: BillingOneTimePurchaseMode = BillingOneTimePurchaseMode.NON_CONSUMABLE
        ) = apply {
            // A blank id throws here, when the product is added, rather than at build().
            validateProduct(productId)
            initialCatalog += BillingProductSpec(
                productId = productId,
                productType = BillingProductType.INAPP,
                oneTimePurchaseMode = oneTimePurchaseMode
            )
        }

        /**
         * Leaves oneTimePurchaseMode at the spec's own default, so if the same INAPP id is also
         * added through addOneTimeProduct, build() only passes when that default equals the mode
         * given there.
         */
        fun addProduct(productId: String, productType: BillingProductType) = apply {
            validateProduct(productId)
            initialCatalog += BillingProductSpec(
                productId = productId,
                productType = productType
            )
        }

        fun addSubscription(productId: String) = apply {
            addProduct(productId, BillingProductType.SUBS)
        }

        fun build(): BillingConfig {
            // The setters accept any number, so these checks are the only range checks, and zero
            // is allowed for all five settings.
            require(reconcileThrottleMs >= 0) { "reconcileThrottleMs must be >= 0" }
            require(localFallbackWindowMs >= 0) { "localFallbackWindowMs must be >= 0" }
            require(authoritativeCacheTtlMs >= 0) { "authoritativeCacheTtlMs must be >= 0" }
            require(pendingSyncRetryDelayMs >= 0) { "pendingSyncRetryDelayMs must be >= 0" }
            require(pendingSyncMaxRetryAttempts >= 0) { "pendingSyncMaxRetryAttempts must be >= 0" }
            // The key is the (type, id) pair, so the same id added as INAPP and as SUBS stays as
            // two entries. groupBy keeps keys in order of first appearance, so the catalog order
            // follows the first add of each pair.
            val normalizedCatalog = initialCatalog
                .groupBy { it.productType to it.productId }
                .map { (_, specs) ->
                    val first = specs.first()
                    // Duplicates collapse to one entry only if their one-time modes agree. For
                    // example, addConsumableProduct("coins") followed by
                    // addNonConsumableProduct("coins") makes one INAPP group holding CONSUMABLE
                    // and NON_CONSUMABLE, so build() throws.
                    specs.forEach { spec ->
                        require(spec.oneTimePurchaseMode == first.oneTimePurchaseMode) {
                            "Conflicting oneTimePurchaseMode for productId=${first.productId}, productType=${first.productType}"
                        }
                    }
                    // When the modes agree, the first spec added is kept and the later copies are
                    // dropped.
                    first
                }
            // Passes the merged catalog rather than the raw builder list, so the config never
            // holds duplicate (type, id) pairs.
            return BillingConfig(
                initialCatalog = normalizedCatalog,
                subjectProvider = subjectProvider,
                entitlementVerifier = entitlementVerifier,
                storeFactory = storeFactory,
                entitlementMode = entitlementMode,
                acknowledgementPolicy = acknowledgementPolicy,
                subscriptionAndNonConsumablePolicy = subscriptionAndNonConsumablePolicy,
                sameSubscriptionBasePlanPolicy = sameSubscriptionBasePlanPolicy,
                reconnectOnForeground = reconnectOnForeground,
                autoReconcileOnConnect = autoReconcileOnConnect,
                reconcileThrottleMs = reconcileThrottleMs,
                localFallbackWindowMs = localFallbackWindowMs,
                authoritativeCacheTtlMs = authoritativeCacheTtlMs,
                pendingSyncRetryDelayMs = pendingSyncRetryDelayMs,
                pendingSyncMaxRetryAttempts = pendingSyncMaxRetryAttempts,
                loggingEnabled = loggingEnabled,
                minLogLevel = minLogLevel,
                logger = logger,
                reportEventsToSink = reportEventsToSink,
                eventSink = eventSink
            )
        }

        fun setAcknowledgementPolicy(acknowledgementPolicy: BillingAcknowledgementPolicy) = apply {
            this.acknowledgementPolicy = acknowledgementPolicy
        }

        fun setAuthoritativeCacheTtlMs(authoritativeCacheTtlMs: Long) = apply {
            this.authoritativeCacheTtlMs = authoritativeCacheTtlMs
        }

        fun setAutoReconcileOnConnect(autoReconcileOnConnect: Boolean) = apply {
            this.autoReconcileOnConnect = autoReconcileOnConnect
        }

        fun setEntitlementMode(entitlementMode: BillingEntitlementMode) = apply {
            this.entitlementMode = entitlementMode
        }

        /**
         * Accepts null, which is also the default value.
         */
        fun setEntitlementVerifier(entitlementVerifier: BillingEntitlementVerifier?) = apply {
            this.entitlementVerifier = entitlementVerifier
        }

        fun setEventSink(eventSink: BillingEventSink) = apply { this.eventSink = eventSink }

        /**
         * Replaces everything added so far, and any later add calls append to this list.
         */
        fun setInitialCatalog(specs: List<BillingProductSpec>) = apply {
            // Every id is checked before clear() runs, so a blank id throws while the earlier
            // catalog is still intact.
            specs.forEach { validateProduct(it.productId) }
            initialCatalog.clear()
            initialCatalog += specs
        }

        fun setLocalFallbackWindowMs(localFallbackWindowMs: Long) = apply {
            this.localFallbackWindowMs = localFallbackWindowMs
        }

        fun setLogger(logger: BillingLogger) = apply { this.logger = logger }

        fun setLoggingEnabled(loggingEnabled: Boolean) = apply { this.loggingEnabled = loggingEnabled }

        fun setMinLogLevel(minLogLevel: BillingLogLevel) = apply { this.minLogLevel = minLogLevel }

        fun setPendingSyncMaxRetryAttempts(pendingSyncMaxRetryAttempts: Int) = apply {
            this.pendingSyncMaxRetryAttempts = pendingSyncMaxRetryAttempts
        }

        fun setPendingSyncRetryDelayMs(pendingSyncRetryDelayMs: Long) = apply {
            this.pendingSyncRetryDelayMs = pendingSyncRetryDelayMs
        }

        fun setReconcileThrottleMs(reconcileThrottleMs: Long) = apply {
            this.reconcileThrottleMs = reconcileThrottleMs
        }

        fun setReconnectOnForeground(reconnectOnForeground: Boolean) = apply {
            this.reconnectOnForeground = reconnectOnForeground
        }

        fun setReportEventsToSink(reportEventsToSink: Boolean) = apply {
            this.reportEventsToSink = reportEventsToSink
        }

        fun setSameSubscriptionBasePlanPolicy(sameSubscriptionBasePlanPolicy: BillingSameSubscriptionBasePlanPolicy) = apply {
            this.sameSubscriptionBasePlanPolicy = sameSubscriptionBasePlanPolicy
        }

        fun setStoreFactory(storeFactory: BillingStoreFactory) = apply {
            this.storeFactory = storeFactory
        }

        fun setSubjectProvider(subjectProvider: BillingSubjectProvider) = apply {
            this.subjectProvider = subjectProvider
        }

        fun setSubscriptionAndNonConsumablePolicy(
            subscriptionAndNonConsumablePolicy: BillingSubscriptionAndNonConsumablePolicy
        ) = apply {
            this.subscriptionAndNonConsumablePolicy = subscriptionAndNonConsumablePolicy
        }

        /**
         * Checks only for blank ids, leaving duplicates and mode conflicts to build().
         */
        private fun validateProduct(productId: String) {
            require(productId.isNotBlank()) { "productId must not be blank" }
        }
    }
}
