/*
 * Carries one failed billing operation's source, code and message; the code name defaults to a
 * lookup by source and code.
 */
package com.talrobex.billing

import com.talrobex.billing.internal.BillingFailureCodeNames

data class BillingFailure @JvmOverloads constructor(
    val operation: BillingOperation,
    val source: BillingFailureSource,
    val code: Int,
    val debugMessage: String,
    val codeName: String = BillingFailureCodeNames.nameOf(source, code),
    val isRetryable: Boolean = false,
    val isUserActionRequired: Boolean = false,
    val attributes: Map<String, String> = emptyMap(),
    val cause: Throwable? = null,
) {
    /**
     * Read from operation.wireName once, at construction.
     */
    val operationName: String = operation.wireName

    /**
     * Leaves out the flags, attributes and cause.
     */
    override fun toString(): String =
        "BillingFailure(operation=$operationName, source=$source, code=$code, codeName=$codeName, debugMessage=$debugMessage)"
}
