/*
 * Turns a string into a short SHA-256 fingerprint, so the raw value can be left out.
 */
package com.talrobex.billing.internal

import java.security.MessageDigest

internal object Redaction {
    fun shortHash(value: String): String {
        if (value.isBlank()) {
            return "empty"
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
        // Keeps the first 6 digest bytes, which gives 12 lowercase hex characters.
        return digest.take(6).joinToString(separator = "") { "%02x".format(it) }
    }
}
