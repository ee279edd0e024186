/*
 * Turns store purchase observations, cached snapshots and server verification outcomes into one
 * EntitlementSnapshot for a subject. Each resolve method covers one moment: restoring from cache,
 * a new local observation, a missing verifier, a pending server sync, a server decision or a
 * failed verification. The class keeps no state. Callers pass the current time, the mode and the
 * age limits, so each result depends only on the arguments. The private helpers are shared:
 * latestObservedAt stamps results, earliestPurchasedObservation anchors the unverified grace
 * window, and isAuthoritativeCacheFresh decides whether a server-verified active grant may still
 * be trusted. In LOCAL_ONLY mode the sync and failure paths hand off to resolveLocalObservation.
 */
package com.talrobex.billing.internal.entitlement

import com.talrobex.billing.BillingEntitlementMode
import com.talrobex.billing.BillingSubject
import com.talrobex.billing.EntitlementSnapshot
import com.talrobex.billing.EntitlementSource
import com.talrobex.billing.EntitlementStatus
import com.talrobex.billing.OwnedPurchase
import com.talrobex.billing.VerificationState
import com.talrobex.billing.VerifiedEntitlement

internal class EntitlementResolver {
    /**
     * Builds the state to show before any new observation arrives. A missing snapshot, or one
     * saved for another subject key, becomes unknown. A server-backed active grant that is no
     * longer fresh is also downgraded to unknown, but in the WAITING state. Inactive cached
     * states, and states from non-server sources, are returned whatever their age.
     */
    fun resolveCachedStateForRestore(
        subject: BillingSubject,
        snapshot: EntitlementSnapshot?,
        authoritativeCacheMaxAgeMillis: Long,
        observedAtMillis: Long,
    ): EntitlementSnapshot {
        // Comparing subject keys means a snapshot stored for a different subject is never shown
        // for this one.
        if (snapshot == null || snapshot.subjectKey != subject.subjectKey) {
            return EntitlementSnapshot.unknown(subject.subjectKey)
        }
        // A state read back from storage is no longer live server output, so SERVER becomes
        // SERVER_CACHE. Local sources pass through unchanged, which keeps them out of the
        // freshness check below.
        val normalized = when (snapshot.source) {
            EntitlementSource.SERVER,
            EntitlementSource.SERVER_CACHE,
            -> snapshot.copy(source = EntitlementSource.SERVER_CACHE)
            else -> snapshot
        }
        // Only active server grants can expire. For example, lastVerifiedAt 1_000, a max age of
        // 500 and observedAt 2_000 give an age of 1_000, which exceeds 500, so the result is
        // unknown/WAITING. A snapshot with lastVerifiedAt 0 is never fresh.
        val hasExpiredAuthoritativeGrant = normalized.isActive &&
            normalized.source == EntitlementSource.SERVER_CACHE &&
            !isAuthoritativeCacheFresh(normalized, authoritativeCacheMaxAgeMillis, observedAtMillis)
        return if (hasExpiredAuthoritativeGrant) {
            EntitlementSnapshot.unknown(subject.subjectKey).copy(
                verificationState = VerificationState.WAITING,
                reason = "authoritative_cache_expired",
            )
        } else {
            normalized
        }
    }

    /**
     * The order of the when branches sets the precedence: any pending purchase, then any suspended
     * one, then any purchased one, then the cached state, then inactive. Purchase states are
     * matched by enum name, so renaming those constants changes which branch is taken.
     */
    fun resolveLocalObservation(
        subject: BillingSubject,
        purchases: List<OwnedPurchase>,
        cachedState: EntitlementSnapshot?,
        mode: BillingEntitlementMode,
        observedAtMillis: Long,
    ): EntitlementSnapshot {
        return when {
            // A single pending purchase decides the outcome even if others are purchased.
            // activeProductIds then lists the products of every purchase, not only the pending
            // ones.
            purchases.any { it.purchaseState.name == "PENDING" } ->
                EntitlementSnapshot(
                    status = EntitlementStatus.PENDING_PURCHASE,
                    source = EntitlementSource.LOCAL_PLAY,
                    verificationState = VerificationState.NOT_REQUIRED,
                    subjectKey = subject.subjectKey,
                    activeProductIds = purchases.map { it.productId }.distinct(),
                    lastObservedAtMillis = latestObservedAt(purchases, observedAtMillis),
                    reason = "local_purchase_pending",
                )
            // Suspension wins over purchased purchases. Only LOCAL_ONLY treats it as final; other
            // modes mark it WAITING for the server.
            purchases.any { it.suspended } ->
                EntitlementSnapshot(
                    status = EntitlementStatus.SUSPENDED,
                    source = EntitlementSource.LOCAL_PLAY,
                    verificationState = if (mode == BillingEntitlementMode.LOCAL_ONLY) {
                        VerificationState.NOT_REQUIRED
                    } else {
                        VerificationState.WAITING
                    },
                    subjectKey = subject.subjectKey,
                    activeProductIds = purchases.map { it.productId }.distinct(),
                    lastObservedAtMillis = latestObservedAt(purchases, observedAtMillis),
                    reason = "local_subscription_suspended",
                )
            purchases.any { it.purchaseState.name == "PURCHASED" } -> {
                // Only purchases in the PURCHASED state feed the product list and the observation
                // time in both mode branches below.
                val purchased = purchases.filter { it.purchaseState.name == "PURCHASED" }
                // LOCAL_ONLY grants access immediately. Every other mode holds the purchases at
                // PENDING_VERIFICATION until a server decision arrives.
                if (mode == BillingEntitlementMode.LOCAL_ONLY) {
                    EntitlementSnapshot(
                        status = EntitlementStatus.ACTIVE,
                        source = EntitlementSource.LOCAL_PLAY,
                        verificationState = VerificationState.NOT_REQUIRED,
                        subjectKey = subject.subjectKey,
                        activeProductIds = purchased.map { it.productId }.distinct(),
                        lastObservedAtMillis = latestObservedAt(purchased, observedAtMillis),
                        reason = "local_purchase_granted",
                    )
                } else {
                    EntitlementSnapshot(
                        status = EntitlementStatus.PENDING_VERIFICATION,
                        source = EntitlementSource.LOCAL_PLAY,
                        verificationState = VerificationState.WAITING,
                        subjectKey = subject.subjectKey,
                        activeProductIds = purchased.map { it.productId }.distinct(),
                        lastObservedAtMillis = latestObservedAt(purchased, observedAtMillis),
                        reason = "waiting_server_verification",
                    )
                }
            }
            // With no purchase to act on, server modes keep the cached status but mark it as a
            // waiting server cache. An empty cached reason is replaced with a default. LOCAL_ONLY
            // ignores the cache and falls through to INACTIVE.
            mode != BillingEntitlementMode.LOCAL_ONLY && cachedState != null ->
                cachedState.copy(
                    source = EntitlementSource.SERVER_CACHE,
                    verificationState = VerificationState.WAITING,
                    reason = cachedState.reason.ifEmpty { "cached_authoritative_state" },
                )
            else ->
                EntitlementSnapshot(
                    status = EntitlementStatus.INACTIVE,
                    source = EntitlementSource.NONE,
                    verificationState = VerificationState.NOT_REQUIRED,
                    subjectKey = subject.subjectKey,
                    reason = "no_local_purchase",
                )
        }
    }

    /**
     * Used when no verifier exists. Every result carries the FAILED state and the same reason
     * code, and no branch yields ACTIVE. Pending purchases take precedence over purchased ones,
     * and each branch lists only the products in its own state.
     */
    fun resolveMissingVerifier(
        subject: BillingSubject,
        purchases: List<OwnedPurchase>,
        observedAtMillis: Long,
    ): EntitlementSnapshot {
        return when {
            purchases.any { it.purchaseState.name == "PENDING" } -> {
                val pending = purchases.filter { it.purchaseState.name == "PENDING" }
                EntitlementSnapshot(
                    status = EntitlementStatus.PENDING_PURCHASE,
                    source = EntitlementSource.LOCAL_PLAY,
                    verificationState = VerificationState.FAILED,
                    subjectKey = subject.subjectKey,
                    activeProductIds = pending.map { it.productId }.distinct(),
                    lastObservedAtMillis = latestObservedAt(pending, observedAtMillis),
                    reason = "entitlement_verifier_not_configured",
                )
            }
            purchases.any { it.purchaseState.name == "PURCHASED" } -> {
                val purchased = purchases.filter { it.purchaseState.name == "PURCHASED" }
                EntitlementSnapshot(
                    status = EntitlementStatus.PENDING_VERIFICATION,
                    source = EntitlementSource.LOCAL_PLAY,
                    verificationState = VerificationState.FAILED,
                    subjectKey = subject.subjectKey,
                    activeProductIds = purchased.map { it.productId }.distinct(),
                    lastObservedAtMillis = latestObservedAt(purchased, observedAtMillis),
                    reason = "entitlement_verifier_not_configured",
                )
            }
            else ->
                EntitlementSnapshot(
                    status = EntitlementStatus.INACTIVE,
                    source = EntitlementSource.NONE,
                    verificationState = VerificationState.FAILED,
                    subjectKey = subject.subjectKey,
                    reason = "entitlement_verifier_not_configured",
                )
        }
    }

    /**
     * LOCAL_ONLY mode bypasses syncing and resolves from purchases alone, without a cache. In
     * other modes, only purchased and unsuspended purchases count as active, so pending-only
     * purchases end up as INACTIVE here.
     */
    fun resolvePendingServerSync(
        subject: BillingSubject,
        purchases: List<OwnedPurchase>,
        mode: BillingEntitlementMode,
        graceMaxUnverifiedMillis: Long,
        observedAtMillis: Long,
        reason: String,
    ): EntitlementSnapshot {
        if (mode == BillingEntitlementMode.LOCAL_ONLY) {
            return resolveLocalObservation(
                subject = subject,
                purchases = purchases,
                cachedState = null,
                mode = mode,
                observedAtMillis = observedAtMillis,
            )
        }
        // Both an empty reason and a whitespace-only reason fall back to the default code, which
        // every snapshot below carries.
        val code = reason.ifBlank { "server_sync_pending" }
        val activePurchases = purchases.filter {
            it.purchaseState.name == "PURCHASED" && !it.suspended
        }
        if (activePurchases.isEmpty()) {
            // With nothing active, any suspended purchase makes the result SUSPENDED, and the
            // product list covers all purchases.
            val suspended = purchases.firstOrNull { it.suspended }
            if (suspended != null) {
                return EntitlementSnapshot(
                    status = EntitlementStatus.SUSPENDED,
                    source = EntitlementSource.LOCAL_PLAY,
                    verificationState = VerificationState.PENDING_SYNC,
                    subjectKey = subject.subjectKey,
                    activeProductIds = purchases.map { it.productId }.distinct(),
                    lastObservedAtMillis = latestObservedAt(purchases, observedAtMillis),
                    reason = code,
                )
            }
            return EntitlementSnapshot(
                status = EntitlementStatus.INACTIVE,
                source = EntitlementSource.NONE,
                verificationState = VerificationState.PENDING_SYNC,
                subjectKey = subject.subjectKey,
                reason = code,
            )
        }

        val latestObservedAtMillis = latestObservedAt(activePurchases, observedAtMillis)
        // The grace window is measured from the earliest first-purchase observation across the
        // active purchases, so adding a newer purchase does not extend it.
        val earliestFirstPurchasedObservedAt = earliestPurchasedObservation(activePurchases, observedAtMillis)
        // A grace limit of zero means no limit. For example, an earliest value of 10_000,
        // observedAt 70_000 and a grace of 60_000 gives 60_000 ≤ 60_000, so the result is
        // GRACE_ACTIVE. At observedAt 70_001 it becomes PENDING_VERIFICATION.
        val withinGrace = graceMaxUnverifiedMillis == 0L ||
            observedAtMillis - earliestFirstPurchasedObservedAt <= graceMaxUnverifiedMillis
        return if (withinGrace) {
            EntitlementSnapshot(
                status = EntitlementStatus.GRACE_ACTIVE,
                source = EntitlementSource.LOCAL_CACHE,
                verificationState = VerificationState.PENDING_SYNC,
                subjectKey = subject.subjectKey,
                activeProductIds = activePurchases.map { it.productId }.distinct(),
                lastObservedAtMillis = latestObservedAtMillis,
                reason = code,
            )
        } else {
            EntitlementSnapshot(
                status = EntitlementStatus.PENDING_VERIFICATION,
                source = EntitlementSource.LOCAL_PLAY,
                verificationState = VerificationState.PENDING_SYNC,
                subjectKey = subject.subjectKey,
                activeProductIds = activePurchases.map { it.productId }.distinct(),
                lastObservedAtMillis = latestObservedAtMillis,
                reason = code,
            )
        }
    }

    /**
     * The server's status, products, offers, version, reason and verification time are copied as
     * given. Purchases only supply the observation timestamp. The SERVER source is what
     * resolveCachedStateForRestore later relabels as SERVER_CACHE.
     */
    fun resolveServerDecision(
        subject: BillingSubject,
        purchases: List<OwnedPurchase>,
        decision: VerifiedEntitlement,
        observedAtMillis: Long,
    ): EntitlementSnapshot {
        return EntitlementSnapshot(
            status = decision.status,
            source = EntitlementSource.SERVER,
            verificationState = VerificationState.VERIFIED,
            subjectKey = subject.subjectKey,
            activeProductIds = decision.activeProductIds,
            activeOfferRefs = decision.activeOfferRefs,
            lastVerifiedAtMillis = decision.verifiedAtMillis,
            lastObservedAtMillis = latestObservedAt(purchases, observedAtMillis),
            serverVersion = decision.serverVersion,
            reason = decision.reason,
        )
    }

    /**
     * The fallback order is: a usable server cache first, then active local purchases within or
     * outside the grace window, then a suspended purchase, then inactive. Every non-LOCAL_ONLY
     * result is marked FAILED.
     */
    fun resolveVerificationFailure(
        subject: BillingSubject,
        purchases: List<OwnedPurchase>,
        cachedState: EntitlementSnapshot?,
        mode: BillingEntitlementMode,
        maxAuthoritativeCachedAgeMillis: Long,
        graceMaxUnverifiedMillis: Long,
        observedAtMillis: Long,
    ): EntitlementSnapshot {
        if (mode == BillingEntitlementMode.LOCAL_ONLY) {
            return resolveLocalObservation(
                subject = subject,
                purchases = purchases,
                cachedState = null,
                mode = mode,
                observedAtMillis = observedAtMillis,
            )
        }
        // This rejects a cache for another subject, a cache with a non-server source, and a stale
        // active grant. An inactive server state is accepted at any age.
        val usableCachedState = usableAuthoritativeCache(
            snapshot = cachedState,
            subjectKey = subject.subjectKey,
            maxAuthoritativeCachedAgeMillis = maxAuthoritativeCachedAgeMillis,
            observedAtMillis = observedAtMillis,
        )
        if (usableCachedState != null) {
            // The cached status, products and verification time are kept. Only the source, the
            // state and an empty reason are overwritten.
            return usableCachedState.copy(
                source = EntitlementSource.SERVER_CACHE,
                verificationState = VerificationState.FAILED,
                reason = usableCachedState.reason.ifEmpty { "server_cache_fallback" },
            )
        }

        val activePurchases = purchases.filter {
            it.purchaseState.name == "PURCHASED" && !it.suspended
        }
        if (activePurchases.isNotEmpty()) {
            val latestObservedAtMillis = latestObservedAt(activePurchases, observedAtMillis)
            val earliestFirstPurchasedObservedAt = earliestPurchasedObservation(activePurchases, observedAtMillis)
            // The same inclusive window as in resolvePendingServerSync applies here, with zero
            // meaning unlimited. The only differences are the FAILED state and the reason codes.
            val withinGracePeriod = graceMaxUnverifiedMillis == 0L ||
                observedAtMillis - earliestFirstPurchasedObservedAt <= graceMaxUnverifiedMillis
            return if (!withinGracePeriod) {
                EntitlementSnapshot(
                    status = EntitlementStatus.PENDING_VERIFICATION,
                    source = EntitlementSource.LOCAL_PLAY,
                    verificationState = VerificationState.FAILED,
                    subjectKey = subject.subjectKey,
                    activeProductIds = activePurchases.map { it.productId }.distinct(),
                    lastObservedAtMillis = latestObservedAtMillis,
                    reason = "verification_failed_outside_fallback_window",
                )
            } else {
                EntitlementSnapshot(
                    status = EntitlementStatus.GRACE_ACTIVE,
                    source = EntitlementSource.LOCAL_CACHE,
                    verificationState = VerificationState.FAILED,
                    subjectKey = subject.subjectKey,
                    activeProductIds = activePurchases.map { it.productId }.distinct(),
                    lastObservedAtMillis = latestObservedAtMillis,
                    reason = "local_fallback_window",
                )
            }
        }

        // This is reached only when there is no usable cache and no active purchase. Pending
        // purchases play no part in this method.
        val suspendedPurchase = purchases.firstOrNull { it.suspended }
        if (suspendedPurchase != null) {
            return EntitlementSnapshot(
                status = EntitlementStatus.SUSPENDED,
                source = EntitlementSource.LOCAL_PLAY,
                verificationState = VerificationState.FAILED,
                subjectKey = subject.subjectKey,
                activeProductIds = purchases.map { it.productId }.distinct(),
                lastObservedAtMillis = latestObservedAt(purchases, observedAtMillis),
                reason = "verification_failed_suspended_subscription",
            )
        }

        return EntitlementSnapshot(
            status = EntitlementStatus.INACTIVE,
            source = EntitlementSource.NONE,
            verificationState = VerificationState.FAILED,
            subjectKey = subject.subjectKey,
            reason = "verification_failed_no_purchase",
        )
    }

    /**
     * Returns the snapshot if it is a server-backed state for [subjectKey] that may still be used;
     * active grants are only usable while fresh.
     */
    fun usableAuthoritativeCache(
        snapshot: EntitlementSnapshot?,
        subjectKey: String,
        maxAuthoritativeCachedAgeMillis: Long,
        observedAtMillis: Long,
    ): EntitlementSnapshot? {
        // The snapshot must belong to this subject and come from the server, either live or
        // cached. Anything else returns null at once.
        val candidate = snapshot?.takeIf {
            it.subjectKey == subjectKey &&
                (it.source == EntitlementSource.SERVER || it.source == EntitlementSource.SERVER_CACHE)
        } ?: return null
        // Only active grants are checked for age. An inactive server state stays usable regardless
        // of lastVerifiedAtMillis.
        if (candidate.isActive &&
            !isAuthoritativeCacheFresh(candidate, maxAuthoritativeCachedAgeMillis, observedAtMillis)
        ) {
            return null
        }
        return candidate
    }

    /**
     * Picks the newest lastObservedAtMillis among the purchases. The fallback applies only to an
     * empty list: [5, 9] gives 9, and [] gives the fallback.
     */
    private fun latestObservedAt(purchases: List<OwnedPurchase>, fallback: Long): Long {
        return purchases.maxOfOrNull { it.lastObservedAtMillis } ?: fallback
    }

    /**
     * For each purchase this takes firstPurchasedObservedAtMillis if it is positive, otherwise
     * lastObservedAtMillis, otherwise the fallback, which gives an age of zero. The minimum is
     * then taken. For example, purchases (0, 4_000) and (2_000, 9_000) map to 4_000 and 2_000, so
     * the result is 2_000.
     */
    private fun earliestPurchasedObservation(purchases: List<OwnedPurchase>, fallback: Long): Long {
        return purchases.minOfOrNull {
            when {
                it.firstPurchasedObservedAtMillis > 0L -> it.firstPurchasedObservedAtMillis
                it.lastObservedAtMillis > 0L -> it.lastObservedAtMillis
                else -> fallback
            }
        } ?: fallback
    }

    /**
     * A snapshot is fresh only if it has a positive verification time. A max age of zero disables
     * the age check. Otherwise the age must be at most the limit, so an age equal to the limit
     * still counts as fresh.
     */
    private fun isAuthoritativeCacheFresh(
        snapshot: EntitlementSnapshot,
        maxAuthoritativeCachedAgeMillis: Long,
        observedAtMillis: Long,
    ): Boolean {
        return snapshot.lastVerifiedAtMillis > 0L &&
            (
                maxAuthoritativeCachedAgeMillis == 0L ||
                    observedAtMillis - snapshot.lastVerifiedAtMillis <= maxAuthoritativeCachedAgeMillis
                )
    }
}
