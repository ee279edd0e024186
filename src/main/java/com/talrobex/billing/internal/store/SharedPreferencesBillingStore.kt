/*
 * Stores billing snapshots as JSON strings in a private SharedPreferences file, one entry per
 * package name and subject key. save turns the owned purchases and entitlement into a single JSON
 * object. load parses that object back, and clear deletes the entry. Missing fields fall back to
 * opt defaults, but any parse failure makes load return null instead of throwing. Writes use
 * apply, so later reads in the same process see them at once while the disk write finishes in the
 * background.
 */
package com.talrobex.billing.internal.store

import android.content.Context
import android.content.SharedPreferences

import com.talrobex.billing.BillingOfferRef
import com.talrobex.billing.BillingOneTimePurchaseMode
import com.talrobex.billing.BillingProductType
import com.talrobex.billing.BillingPurchaseState
import com.talrobex.billing.BillingStore
import com.talrobex.billing.BillingStoreSnapshot
import com.talrobex.billing.EntitlementSnapshot
import com.talrobex.billing.EntitlementSource
import com.talrobex.billing.EntitlementStatus
import com.talrobex.billing.OwnedPurchase
import com.talrobex.billing.VerificationState

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves any number of subjects, since every operation takes the subject key and
 * package name.
 */
internal class SharedPreferencesBillingStore(context: Context) : BillingStore {
    /**
     * Using the application context means the store never holds on to an Activity. The file name
     * is fixed, so changing it leaves earlier saved data unread.
     */
    private val preferences = context.applicationContext.getSharedPreferences("billing_framework_v1", Context.MODE_PRIVATE)

    /**
     * Returns null both when nothing is stored and when the stored text cannot be parsed, so
     * callers cannot tell these two cases apart.
     */
    override fun load(subjectKey: String, packageName: String): BillingStoreSnapshot? {
        val rawValue = preferences.getString(key(subjectKey, packageName), null) ?: return null
        // runCatching catches JSON errors and the IllegalArgumentException that valueOf throws on
        // an unknown enum name. Either one discards the whole snapshot.
        return runCatching {
            val json = JSONObject(rawValue)
            // A missing purchases array gives an empty list, and a missing entitlement object
            // gives null.
            BillingStoreSnapshot(
                purchases = json.optJSONArray("purchases").toPurchases(),
                entitlement = json.optJSONObject("entitlement")?.toEntitlement(),
            )
        }.getOrNull()
    }

    /**
     * Overwrites any earlier snapshot under the same key. A null entitlement makes put drop the
     * key, so load reads it back as null.
     */
    override fun save(subjectKey: String, packageName: String, snapshot: BillingStoreSnapshot) {
        val jsonValue = JSONObject()
            .put("purchases", JSONArray().also { array -> snapshot.purchases.forEach { array.put(it.toJson()) } })
            .put("entitlement", snapshot.entitlement?.toJson())
        preferences.edit().putString(key(subjectKey, packageName), jsonValue.toString()).apply()
    }

    override fun clear(subjectKey: String, packageName: String) {
        preferences.edit().remove(key(subjectKey, packageName)).apply()
    }

    /**
     * For example, package com.example and subject user42 give the key com.example::user42.
     */
    private fun key(subjectKey: String, packageName: String): String = "$packageName::$subjectKey"

    /**
     * Elements that are not JSON objects are skipped, so the result can be shorter than the array.
     */
    private fun JSONArray?.toPurchases(): List<OwnedPurchase> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { add(it.toPurchase()) }
            }
        }
    }

    /**
     * Keys here must match toPurchase exactly, or the field silently loads as its default. Any
     * null value is dropped by put and comes back as an empty string, zero or false.
     */
    private fun OwnedPurchase.toJson(): JSONObject = JSONObject()
        .put("productId", productId)
        .put("productType", productType.name)
        .put("oneTimePurchaseMode", oneTimePurchaseMode.name)
        .put("purchaseToken", purchaseToken)
        .put("quantity", quantity)
        .put("purchaseState", purchaseState.name)
        .put("isAcknowledged", isAcknowledged)
        .put("isConsumed", isConsumed)
        .put("purchaseTimeMillis", purchaseTimeMillis)
        .put("lastObservedAtMillis", lastObservedAtMillis)
        .put("subjectKey", subjectKey)
        .put("obfuscatedAccountId", obfuscatedAccountId)
        .put("obfuscatedProfileId", obfuscatedProfileId)
        .put("linkedPurchaseToken", linkedPurchaseToken)
        .put("autoRenewing", autoRenewing)
        .put("prepaid", prepaid)
        .put("suspended", suspended)
        .put("rawStateCode", rawStateCode)
        .put("rawPayload", rawPayload)
        .put("firstPurchasedObservedAtMillis", firstPurchasedObservedAtMillis)
        .put("orderId", orderId)

    /**
     * Absent fields take these defaults: productType SUBS, oneTimePurchaseMode NON_CONSUMABLE,
     * quantity 1, purchaseState UNSPECIFIED. firstPurchasedObservedAtMillis falls back to
     * lastObservedAtMillis. A record last observed at 1000 with no first-observed time therefore
     * gets 1000, and it gets 0 if both are missing.
     */
    private fun JSONObject.toPurchase(): OwnedPurchase = OwnedPurchase(
        productId = optString("productId"),
        productType = BillingProductType.valueOf(optString("productType", "SUBS")),
        oneTimePurchaseMode = BillingOneTimePurchaseMode.valueOf(optString("oneTimePurchaseMode", "NON_CONSUMABLE")),
        purchaseToken = optString("purchaseToken"),
        quantity = optInt("quantity", 1),
        purchaseState = BillingPurchaseState.valueOf(optString("purchaseState", "UNSPECIFIED")),
        isAcknowledged = optBoolean("isAcknowledged"),
        isConsumed = optBoolean("isConsumed"),
        purchaseTimeMillis = optLong("purchaseTimeMillis"),
        lastObservedAtMillis = optLong("lastObservedAtMillis"),
        subjectKey = optString("subjectKey"),
        obfuscatedAccountId = optString("obfuscatedAccountId"),
        obfuscatedProfileId = optString("obfuscatedProfileId"),
        linkedPurchaseToken = optString("linkedPurchaseToken"),
        autoRenewing = optBoolean("autoRenewing"),
        prepaid = optBoolean("prepaid"),
        suspended = optBoolean("suspended"),
        rawStateCode = optInt("rawStateCode"),
        rawPayload = optString("rawPayload"),
        firstPurchasedObservedAtMillis = optLong("firstPurchasedObservedAtMillis", optLong("lastObservedAtMillis")),
        orderId = optString("orderId"),
    )

    /**
     * Enums are written by name, so renaming a constant makes older saved snapshots fail to load
     * and return null.
     */
    private fun EntitlementSnapshot.toJson(): JSONObject = JSONObject()
        .put("status", status.name)
        .put("source", source.name)
        .put("verificationState", verificationState.name)
        .put("subjectKey", subjectKey)
        .put("activeProductIds", JSONArray(activeProductIds))
        .put("activeOfferRefs", JSONArray().also { array -> activeOfferRefs.forEach { array.put(it.toJson()) } })
        .put("lastVerifiedAtMillis", lastVerifiedAtMillis)
        .put("lastLocalObservedAtMillis", lastLocalObservedAtMillis)
        .put("serverVersion", serverVersion)
        .put("reason", reason)

    /**
     * Absent enum fields default to status UNKNOWN, source NONE and verificationState
     * NOT_REQUIRED. Absent arrays become empty lists.
     */
    private fun JSONObject.toEntitlement(): EntitlementSnapshot = EntitlementSnapshot(
        status = EntitlementStatus.valueOf(optString("status", "UNKNOWN")),
        source = EntitlementSource.valueOf(optString("source", "NONE")),
        verificationState = VerificationState.valueOf(optString("verificationState", "NOT_REQUIRED")),
        subjectKey = optString("subjectKey"),
        activeProductIds = optJSONArray("activeProductIds").toStringList(),
        activeOfferRefs = optJSONArray("activeOfferRefs").toOfferRefs(),
        lastVerifiedAtMillis = optLong("lastVerifiedAtMillis"),
        lastLocalObservedAtMillis = optLong("lastLocalObservedAtMillis"),
        serverVersion = optString("serverVersion"),
        reason = optString("reason"),
    )

    /**
     * This shape must stay in step with toOfferRefs, which reads the same five keys.
     */
    private fun BillingOfferRef.toJson(): JSONObject = JSONObject()
        .put("productId", productId)
        .put("productType", productType.name)
        .put("basePlanId", basePlanId)
        .put("offerId", offerId)
        .put("purchaseOptionId", purchaseOptionId)

    /**
     * Elements that are not objects are skipped, and a missing productType defaults to SUBS. An
     * unknown productType name throws, and load's runCatching catches it.
     */
    private fun JSONArray?.toOfferRefs(): List<BillingOfferRef> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { item ->
                    add(
                        BillingOfferRef(
                            productId = item.optString("productId"),
                            productType = BillingProductType.valueOf(item.optString("productType", "SUBS")),
                            basePlanId = item.optString("basePlanId"),
                            offerId = item.optString("offerId"),
                            purchaseOptionId = item.optString("purchaseOptionId"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Every element becomes a string, numbers included, so the list length always matches the
     * array length.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                add(optString(index))
            }
        }
    }
}
