/*
 * Wraps a billing call's result as either a success carrying data or a failure holding a
 * BillingFailure; the failure is typed Nothing, so it fits any result type.
 */
package com.talrobex.billing

sealed class BillingOutcome<out T> {
    data class Success<T>(val data: T) : BillingOutcome<T>() {
        override val isSuccess: Boolean = true
    }

    data class Failure(val failure: BillingFailure) : BillingOutcome<Nothing>() {
        override val isSuccess: Boolean = false
    }

    abstract val isSuccess: Boolean

    val isFailure: Boolean get() = !isSuccess

    companion object {
        @JvmStatic
        fun <T> success(data: T): BillingOutcome<T> = Success(data)

        @JvmStatic
        fun <T> failure(failure: BillingFailure): BillingOutcome<T> = Failure(failure)
    }
}
