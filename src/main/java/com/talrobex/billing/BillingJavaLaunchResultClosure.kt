package com.talrobex.billing

import kotlinx.coroutines.CoroutineScope

// Runs [block] and hands its outcome to the matching Java callback, if one was given.
internal class BillingJavaLaunchResultClosure<T>(
    private val block: suspend () -> BillingOutcome<T>,
    private val success: BillingSuccessCallback<T>?,
    private val failure: BillingFailureCallback?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val outcome = block()) {
            is BillingOutcome.Success -> success?.onSuccess(outcome.data)
            is BillingOutcome.Failure -> failure?.onFailure(outcome.failure)
        }
    }
}
