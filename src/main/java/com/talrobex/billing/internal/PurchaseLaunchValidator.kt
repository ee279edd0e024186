/*
 * Decides whether a purchase may be launched, and marks each catalog offer with its eligibility,
 * using the owned purchases and an optional entitlement snapshot. applyCatalogEligibility builds
 * one spec per product and asks resolveOfferEligibility about each offer. plan checks a single
 * launch request in a fixed order and returns a PurchaseLaunchPlan that holds a launch mode and,
 * when blocked, a failure. Both paths share one cross-product rule between subscriptions and
 * non-consumable in-app products, which looks at purchases first and the snapshot second. A
 * snapshot counts only when its status is ACTIVE, GRACE_ACTIVE, SUSPENDED or PENDING_VERIFICATION.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingCatalog
import com.talrobex.billing.BillingFailure
import com.talrobex.billing.BillingFailureSource
import com.talrobex.billing.BillingOfferRef
import com.talrobex.billing.BillingOneTimePurchaseMode
import com.talrobex.billing.BillingOperation
import com.talrobex.billing.BillingProduct
import com.talrobex.billing.BillingProductSpec
import com.talrobex.billing.BillingProductType
import com.talrobex.billing.BillingPurchaseBlockReason
import com.talrobex.billing.BillingPurchaseEligibility
import com.talrobex.billing.BillingPurchaseState
import com.talrobex.billing.BillingReplacementMode
import com.talrobex.billing.BillingSameSubscriptionBasePlanPolicy
import com.talrobex.billing.BillingSubscriptionAndNonConsumablePolicy
import com.talrobex.billing.EntitlementSnapshot
import com.talrobex.billing.EntitlementStatus
import com.talrobex.billing.LaunchPurchaseRequest
import com.talrobex.billing.OwnedPurchase
import com.talrobex.billing.SubscriptionChangeRequest

/**
 * Holds no fields, so every result depends only on the arguments of the call and calls may come in
 * any order.
 */
internal class PurchaseLaunchValidator {

    /**
     * configuredSpecsByProductId turns a product id found in the snapshot into the specs
     * configured for it, which is how an entitled product is judged a subscription or a
     * non-consumable.
     */
    fun applyCatalogEligibility(
        catalog: BillingCatalog,
        purchases: List<OwnedPurchase>,
        snapshot: EntitlementSnapshot?,
        configuredSpecsByProductId: (String) -> List<BillingProductSpec>,
        subscriptionAndNonConsumablePolicy: BillingSubscriptionAndNonConsumablePolicy,
        sameSubscriptionBasePlanPolicy: BillingSameSubscriptionBasePlanPolicy,
    ): BillingCatalog {
        // An empty product list is returned as is, without a copy.
        if (catalog.products.isEmpty()) {
            return catalog
        }
        return catalog.copy(
            products = catalog.products.map { product ->
                product.applyProductEligibility(
                    purchases = purchases,
                    snapshot = snapshot,
                    configuredSpecsByProductId = configuredSpecsByProductId,
                    subscriptionAndNonConsumablePolicy = subscriptionAndNonConsumablePolicy,
                    sameSubscriptionBasePlanPolicy = sameSubscriptionBasePlanPolicy,
                )
            },
        )
    }

    /**
     * Checks run in priority order and the first one that fails decides the plan. Failures are
     * returned inside the plan, not thrown. Only a subscription target with a normalized change
     * request that passes the earlier checks gets EXPLICIT_CHANGE_SUBSCRIPTION; every other plan
     * uses DIRECT_PURCHASE.
     */
    fun plan(
        request: LaunchPurchaseRequest,
        target: BillingProductSpec,
        purchases: List<OwnedPurchase>,
        snapshot: EntitlementSnapshot?,
        configuredSpecsByProductId: (String) -> List<BillingProductSpec>,
        subscriptionAndNonConsumablePolicy: BillingSubscriptionAndNonConsumablePolicy,
        sameSubscriptionBasePlanPolicy: BillingSameSubscriptionBasePlanPolicy,
    ): PurchaseLaunchPlan {
        // This case is caught before normalization, which would also return null here but would
        // give the less specific "unable to infer" message.
        if (!target.isSubscription() && request.changeSubscription != null) {
            return PurchaseLaunchPlan(
                request = request,
                mode = PurchaseLaunchMode.DIRECT_PURCHASE,
                failure = target.invalidChangeRequestFailure(
                    "Subscription change params can only be used for SUBS products",
                ),
            )
        }

        // A null result means change params were given but no oldProductId could be filled in; the
        // failure plan keeps the original request because there is no normalized one.
        val normalizedRequest = request.normalizeExplicitChangeRequest(
            target = target,
            purchases = purchases,
        ) ?: return PurchaseLaunchPlan(
            request = request,
            mode = PurchaseLaunchMode.DIRECT_PURCHASE,
            failure = target.invalidChangeRequestFailure(
                "Unable to infer oldProductId for explicit subscription change request",
            ),
        )

        // Applies to subscription and non-consumable targets alike; for a consumable in-app target
        // the check returns null.
        target.validateCrossProductPolicies(
            purchases = purchases,
            snapshot = snapshot,
            configuredSpecsByProductId = configuredSpecsByProductId,
            policy = subscriptionAndNonConsumablePolicy,
        )?.let { crossProductFailure ->
            return PurchaseLaunchPlan(
                request = normalizedRequest,
                mode = PurchaseLaunchMode.DIRECT_PURCHASE,
                failure = crossProductFailure,
            )
        }

        // An in-app target that passes the cross-product rule launches directly, because all later
        // checks concern only subscriptions.
        if (!target.isSubscription()) {
            return PurchaseLaunchPlan(
                request = normalizedRequest,
                mode = PurchaseLaunchMode.DIRECT_PURCHASE,
            )
        }

        // This comes before the explicit-change branch, so a change request whose target offer is
        // already active in the snapshot is still blocked.
        if (snapshot.hasExactActiveOffer(normalizedRequest.offerRef)) {
            return PurchaseLaunchPlan(
                request = normalizedRequest,
                mode = PurchaseLaunchMode.DIRECT_PURCHASE,
                failure = target.sameSubscriptionConflictFailure(
                    message = "Target subscription offer is already active for this subject",
                    offerRef = normalizedRequest.offerRef,
                    conflictSource = "entitlement_active_offer",
                ),
            )
        }

        // An explicit change request skips the owned and active same-product checks below, since
        // moving within the same subscription is what it asks for.
        if (normalizedRequest.changeSubscription != null) {
            return PurchaseLaunchPlan(
                request = normalizedRequest,
                mode = PurchaseLaunchMode.EXPLICIT_CHANGE_SUBSCRIPTION,
            )
        }

        // Under this policy, owning or being entitled to the same subscription product never
        // blocks the launch here.
        if (sameSubscriptionBasePlanPolicy == BillingSameSubscriptionBasePlanPolicy.ALLOW_PLAY_MANAGED_FLOW) {
            return PurchaseLaunchPlan(
                request = normalizedRequest,
                mode = PurchaseLaunchMode.DIRECT_PURCHASE,
            )
        }

        // Purchases are checked before the snapshot, so when both show the product the failure
        // reports conflictSource owned_purchase.
        if (
            purchases.firstPurchasedSubscriptionFor(normalizedRequest.offerRef.productId) != null
        ) {
            val ownedSubscriptionConflict = target.sameSubscriptionConflictFailure(
                message = "Another base plan or offer under the same subscription is already owned; explicit changeSubscription is required",
                offerRef = normalizedRequest.offerRef,
                conflictSource = "owned_purchase",
            )
            return PurchaseLaunchPlan(
                request = normalizedRequest,
                mode = PurchaseLaunchMode.DIRECT_PURCHASE,
                failure = ownedSubscriptionConflict,
            )
        }

        // Only activeProductIds are consulted here; an active offer ref of the same product counts
        // only when its product id is also listed.
        if (snapshot.hasActiveSubscriptionProduct(normalizedRequest.offerRef.productId)) {
            return PurchaseLaunchPlan(
                request = normalizedRequest,
                mode = PurchaseLaunchMode.DIRECT_PURCHASE,
                failure = target.sameSubscriptionConflictFailure(
                    message = "Another base plan or offer under the same subscription is active; explicit changeSubscription is required",
                    offerRef = normalizedRequest.offerRef,
                    conflictSource = "entitlement_active_product",
                ).copy(isUserCancelled = true),
            )
        }

        return PurchaseLaunchPlan(
            request = normalizedRequest,
            mode = PurchaseLaunchMode.DIRECT_PURCHASE,
        )
    }

    /**
     * The spec is built from the product's own fields so that the same type and mode tests used by
     * plan also apply to catalog entries; all offers of the product share this spec.
     */
    private fun BillingProduct.applyProductEligibility(
        purchases: List<OwnedPurchase>,
        snapshot: EntitlementSnapshot?,
        configuredSpecsByProductId: (String) -> List<BillingProductSpec>,
        subscriptionAndNonConsumablePolicy: BillingSubscriptionAndNonConsumablePolicy,
        sameSubscriptionBasePlanPolicy: BillingSameSubscriptionBasePlanPolicy,
    ): BillingProduct {
        val targetSpec = BillingProductSpec(
            productId = productId,
            productType = productType,
            oneTimePurchaseMode = oneTimePurchaseMode,
        )
        return copy(
            offers = offers.map { offer ->
                resolveOfferEligibility(
                    offerRef = offer.offerRef,
                    target = targetSpec,
                    purchases = purchases,
                    snapshot = snapshot,
                    configuredSpecsByProductId = configuredSpecsByProductId,
                    subscriptionAndNonConsumablePolicy = subscriptionAndNonConsumablePolicy,
                    sameSubscriptionBasePlanPolicy = sameSubscriptionBasePlanPolicy,
                ).let { eligibility ->
                    offer.copy(eligibility = eligibility)
                }
            },
        )
    }

    /**
     * alreadyOwned combines purchases and snapshot by product id and type only, ignoring base plan
     * and offer.
     */
    private fun resolveOfferEligibility(
        offerRef: BillingOfferRef,
        target: BillingProductSpec,
        purchases: List<OwnedPurchase>,
        snapshot: EntitlementSnapshot?,
        configuredSpecsByProductId: (String) -> List<BillingProductSpec>,
        subscriptionAndNonConsumablePolicy: BillingSubscriptionAndNonConsumablePolicy,
        sameSubscriptionBasePlanPolicy: BillingSameSubscriptionBasePlanPolicy,
    ): BillingPurchaseEligibility {
        // A matching exact offer makes the when below return early with a fixed result that has no
        // blockReason.
        val exactOfferActive = snapshot.hasExactActiveOffer(offerRef)
        val ownedExact = purchases.hasPurchasedProduct(offerRef.productId, offerRef.productType)
        val activeExact = snapshot.hasActiveProduct(offerRef.productId, offerRef.productType)
        val alreadyOwned = ownedExact || activeExact

        // The first matching branch wins. For example, a non-consumable that is owned and also
        // conflicts with an owned subscription reports ALREADY_OWNED, not the policy reason.
        val blockReason = when {
            exactOfferActive -> {
                return BillingPurchaseEligibility(
                    eligible = false,
                    exactOfferActive = true,
                    alreadyOwned = true,
                )
            }

            target.isNonConsumableInApp() && alreadyOwned -> BillingPurchaseBlockReason.ALREADY_OWNED
            // A consumable that is still owned and not yet consumed blocks a new purchase of the
            // same product.
            target.isConsumableInApp() && alreadyOwned -> BillingPurchaseBlockReason.CONSUME_REQUIRED
            // Under any policy other than MUTUALLY_EXCLUSIVE, owning the subscription does not
            // block it here and the cross-product check runs next.
            target.isSubscription() &&
                alreadyOwned &&
                sameSubscriptionBasePlanPolicy == BillingSameSubscriptionBasePlanPolicy.MUTUALLY_EXCLUSIVE ->
                BillingPurchaseBlockReason.SAME_SUBSCRIPTION_BASE_PLAN_POLICY

            // Only whether a failure exists matters here; its message and details are dropped.
            target.validateCrossProductPolicies(
                purchases = purchases,
                snapshot = snapshot,
                configuredSpecsByProductId = configuredSpecsByProductId,
                policy = subscriptionAndNonConsumablePolicy,
            ) != null -> BillingPurchaseBlockReason.SUBSCRIPTION_AND_NON_CONSUMABLE_POLICY

            else -> null
        }

        return BillingPurchaseEligibility(
            eligible = blockReason == null,
            alreadyOwned = alreadyOwned,
            blockReason = blockReason,
        )
    }

    /**
     * ALLOW_COEXISTENCE turns off the whole rule. For other policies, subscriptions are checked
     * against non-consumables and the reverse, while any other in-app target never conflicts.
     */
    private fun BillingProductSpec.validateCrossProductPolicies(
        purchases: List<OwnedPurchase>,
        snapshot: EntitlementSnapshot?,
        configuredSpecsByProductId: (String) -> List<BillingProductSpec>,
        policy: BillingSubscriptionAndNonConsumablePolicy,
    ): BillingFailure? {
        if (policy == BillingSubscriptionAndNonConsumablePolicy.ALLOW_COEXISTENCE) {
            return null
        }
        return when {
            isSubscription() -> validateSubscriptionLaunch(
                target = this,
                purchases = purchases,
                snapshot = snapshot,
                configuredSpecsByProductId = configuredSpecsByProductId,
            )
            isNonConsumableInApp() -> validateNonConsumableLaunch(
                target = this,
                purchases = purchases,
                snapshot = snapshot,
                configuredSpecsByProductId = configuredSpecsByProductId,
            )
            else -> null
        }
    }

    /**
     * Owned purchases are checked before the snapshot and the first conflict found is returned, so
     * at most one failure comes back.
     */
    private fun validateNonConsumableLaunch(
        target: BillingProductSpec,
        purchases: List<OwnedPurchase>,
        snapshot: EntitlementSnapshot?,
        configuredSpecsByProductId: (String) -> List<BillingProductSpec>,
    ): BillingFailure? {
        // Any purchased, unconsumed SUBS purchase conflicts, whatever its product id.
        purchases.findOwnedConflict { it.productType == BillingProductType.SUBS }?.let { conflict ->
            return target.conflictFailure(
                message = "Non-consumable launch blocked by owned subscription product ${conflict.productId}",
                conflictProductId = conflict.productId,
                conflictSource = "owned_purchase",
            )
        }

        // Entitled product ids are mapped to configured specs, so only those configured as
        // subscriptions count as a conflict.
        snapshot.findEntitledConflict(
            productType = BillingProductType.SUBS,
            configuredSpecsByProductId = configuredSpecsByProductId,
        ) { candidate ->
            candidate.isSubscription()
        }?.let { conflict ->
            return target.conflictFailure(
                message = "Non-consumable launch blocked by entitled subscription product ${conflict.productId}",
                conflictProductId = conflict.productId,
                conflictSource = "entitlement_snapshot",
            )
        }

        return null
    }

    /**
     * Mirrors validateNonConsumableLaunch with the roles swapped: owned or entitled
     * non-consumables block a subscription.
     */
    private fun validateSubscriptionLaunch(
        target: BillingProductSpec,
        purchases: List<OwnedPurchase>,
        snapshot: EntitlementSnapshot?,
        configuredSpecsByProductId: (String) -> List<BillingProductSpec>,
    ): BillingFailure? {
        // Consumable in-app purchases never block a subscription.
        purchases.findOwnedConflict {
            it.productType == BillingProductType.INAPP &&
                it.oneTimePurchaseMode == BillingOneTimePurchaseMode.NON_CONSUMABLE
        }?.let { conflict ->
            return target.conflictFailure(
                message = "Subscription launch blocked by owned non-consumable product ${conflict.productId}",
                conflictProductId = conflict.productId,
                conflictSource = "owned_purchase",
            )
        }

        snapshot.findEntitledConflict(
            productType = BillingProductType.INAPP,
            configuredSpecsByProductId = configuredSpecsByProductId,
        ) { candidate ->
            candidate.isNonConsumableInApp()
        }?.let { conflict ->
            return target.conflictFailure(
                message = "Subscription launch blocked by entitled non-consumable product ${conflict.productId}",
                conflictProductId = conflict.productId,
                conflictSource = "entitlement_snapshot",
            )
        }

        return null
    }

    /**
     * Returns the first configured spec that matches predicate, or null when there is no snapshot
     * or its status does not count. Example: an active INAPP offer for "a" whose only spec is
     * consumable, plus "b" in activeProductIds configured as non-consumable, gives null when
     * looking for non-consumables.
     */
    private fun EntitlementSnapshot?.findEntitledConflict(
        productType: BillingProductType,
        configuredSpecsByProductId: (String) -> List<BillingProductSpec>,
        predicate: (BillingProductSpec) -> Boolean,
    ): BillingProductSpec? {
        val snapshot = this ?: return null
        if (!snapshot.isConflictEligible()) {
            return null
        }
        // An active offer of the requested type decides alone; product ids are only consulted without one.
        snapshot.activeOfferRefs.firstOrNull { it.productType == productType }?.let { offerRef ->
            return configuredSpecsByProductId(offerRef.productId).firstOrNull(predicate)
        }
        // activeProductIds carry no type, so the predicate alone filters them; ids with no
        // configured specs give an empty list and are skipped.
        snapshot.activeProductIds.forEach { productId ->
            configuredSpecsByProductId(productId).firstOrNull(predicate)?.let { return it }
        }
        return null
    }

    /**
     * Only purchases in PURCHASED state that are not consumed can conflict; pending or consumed
     * ones are ignored.
     */
    private fun List<OwnedPurchase>.findOwnedConflict(
        predicate: (OwnedPurchase) -> Boolean,
    ): OwnedPurchase? = firstOrNull { it.isPurchasedAndNotConsumed() && predicate(it) }

    /**
     * The match needs both id and type, so a SUBS purchase never counts as owning an INAPP product
     * that has the same id.
     */
    private fun List<OwnedPurchase>.hasPurchasedProduct(
        productId: String,
        productType: BillingProductType,
    ): Boolean = any {
        it.productId == productId &&
            it.productType == productType &&
            it.isPurchasedAndNotConsumed()
    }

    /**
     * Callers only test the result for null, so which match comes first does not matter.
     */
    private fun List<OwnedPurchase>.firstPurchasedSubscriptionFor(productId: String): OwnedPurchase? =
        firstOrNull {
            it.productType == BillingProductType.SUBS &&
                it.productId == productId &&
                it.isPurchasedAndNotConsumed()
        }

    /**
     * Matching uses BillingOfferRef equality against each active offer ref.
     */
    private fun EntitlementSnapshot?.hasExactActiveOffer(offerRef: BillingOfferRef): Boolean {
        val snapshot = this ?: return false
        if (!snapshot.isConflictEligible()) {
            return false
        }
        return snapshot.activeOfferRefs.any { it == offerRef }
    }

    /**
     * True when an active offer ref has this id and type, or when the id appears in
     * activeProductIds; that second test ignores productType.
     */
    private fun EntitlementSnapshot?.hasActiveProduct(
        productId: String,
        productType: BillingProductType,
    ): Boolean {
        val snapshot = this ?: return false
        if (!snapshot.isConflictEligible()) {
            return false
        }
        return snapshot.activeOfferRefs.any {
            it.productId == productId && it.productType == productType
        } || productId in snapshot.activeProductIds
    }

    /**
     * Unlike hasActiveProduct, this ignores activeOfferRefs and product type and checks only the
     * id list.
     */
    private fun EntitlementSnapshot?.hasActiveSubscriptionProduct(productId: String): Boolean {
        val snapshot = this ?: return false
        if (!snapshot.isConflictEligible()) {
            return false
        }
        return productId in snapshot.activeProductIds
    }

    private fun OwnedPurchase.isPurchasedAndNotConsumed(): Boolean =
        purchaseState == BillingPurchaseState.PURCHASED && !isConsumed

    /**
     * A null snapshot has a null status and gives false; any status not listed makes the snapshot
     * count for nothing in every check here.
     */
    private fun EntitlementSnapshot?.isConflictEligible(): Boolean = when (this?.status) {
        EntitlementStatus.ACTIVE,
        EntitlementStatus.GRACE_ACTIVE,
        EntitlementStatus.SUSPENDED,
        EntitlementStatus.PENDING_VERIFICATION,
        -> true
        else -> false
    }

    private fun BillingProductSpec.isSubscription(): Boolean =
        productType == BillingProductType.SUBS

    /**
     * An INAPP spec whose mode is neither CONSUMABLE nor NON_CONSUMABLE matches neither test, so
     * ownership and cross-product rules never block it.
     */
    private fun BillingProductSpec.isConsumableInApp(): Boolean = productType == BillingProductType.INAPP &&
        oneTimePurchaseMode == BillingOneTimePurchaseMode.CONSUMABLE

    private fun BillingProductSpec.isNonConsumableInApp(): Boolean = productType == BillingProductType.INAPP &&
        oneTimePurchaseMode == BillingOneTimePurchaseMode.NON_CONSUMABLE

    /**
     * Returns the request unchanged when there are no change params or oldProductId is already
     * set; otherwise it fills oldProductId or returns null. Example: oldProductId "" and
     * oldPurchaseToken "t1" matching an owned purchase of "p" gives oldProductId "p". With no
     * match, only PLAY_CONSOLE_DEFAULT succeeds, using the target's own product id.
     */
    private fun LaunchPurchaseRequest.normalizeExplicitChangeRequest(
        target: BillingProductSpec,
        purchases: List<OwnedPurchase>,
    ): LaunchPurchaseRequest? {
        val changeRequest = changeSubscription ?: return this
        if (!target.isSubscription()) {
            return null
        }
        // Whitespace-only ids count as blank and go through inference.
        if (changeRequest.oldProductId.isNotBlank()) {
            return this
        }
        val inferredOldProductId = purchases.firstOrNull {
            it.purchaseToken == changeRequest.oldPurchaseToken
        }?.productId?.takeIf { it.isNotBlank() }
        if (inferredOldProductId != null) {
            return copy(
                changeSubscription = changeRequest.copy(oldProductId = inferredOldProductId),
            )
        }
        return when (changeRequest.replacementMode) {
            BillingReplacementMode.PLAY_CONSOLE_DEFAULT ->
                copy(changeSubscription = changeRequest.copy(oldProductId = target.productId))
            else -> null
        }
    }

    /**
     * Code 20001 marks cross-product conflicts; details name both the target and the conflicting
     * product, plus where the conflict was found.
     */
    private fun BillingProductSpec.conflictFailure(
        message: String,
        conflictProductId: String,
        conflictSource: String,
    ): BillingFailure = BillingFailure(
        operation = BillingOperation.LAUNCH_PURCHASE,
        source = BillingFailureSource.SDK,
        code = 20001,
        message = message,
        isRecoverable = true,
        details = mapOf(
            "targetProductId" to productId,
            "targetProductType" to productType.name,
            "conflictProductId" to conflictProductId,
            "conflictSource" to conflictSource,
        ),
    )

    /**
     * Code 20009 marks same-subscription conflicts. extraDetails is added last, so on a key clash
     * its value replaces the base entry.
     */
    private fun BillingProductSpec.sameSubscriptionConflictFailure(
        message: String,
        offerRef: BillingOfferRef,
        conflictSource: String,
        extraDetails: Map<String, String> = emptyMap(),
    ): BillingFailure = BillingFailure(
        operation = BillingOperation.LAUNCH_PURCHASE,
        source = BillingFailureSource.SDK,
        code = 20009,
        message = message,
        isRecoverable = true,
        details = mapOf(
            "targetProductId" to productId,
            "targetProductType" to productType.name,
            "targetBasePlanId" to offerRef.basePlanId,
            "targetOfferId" to offerRef.offerId,
            "conflictSource" to conflictSource,
        ) + extraDetails,
    )

    /**
     * Code 20008 marks change requests that cannot be used; details carry only the target's id and
     * type.
     */
    private fun BillingProductSpec.invalidChangeRequestFailure(
        message: String,
    ): BillingFailure = BillingFailure(
        operation = BillingOperation.LAUNCH_PURCHASE,
        source = BillingFailureSource.SDK,
        code = 20008,
        message = message,
        isRecoverable = true,
        details = mapOf(
            "targetProductId" to productId,
            "targetProductType" to productType.name,
        ),
    )
}
