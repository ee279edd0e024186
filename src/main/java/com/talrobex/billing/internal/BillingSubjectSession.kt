/*
 * Pairs a billing subject with a generation number; as a data class, its equality compares both
 * fields.
 */
package com.talrobex.billing.internal

import com.talrobex.billing.BillingSubject

internal data class BillingSubjectSession(
    val subject: BillingSubject,
    val generation: Long,
)
