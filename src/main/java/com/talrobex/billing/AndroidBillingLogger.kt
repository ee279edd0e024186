/*
 * Builds one text line from a billing log entry's name and attributes, then writes it to Android's
 * Log under the configured tag at the priority matching the entry's level.
 */
package com.talrobex.billing

import android.util.Log

/**
 * Android 默认日志输出实现。
 */
class AndroidBillingLogger @JvmOverloads constructor(
    private val tag: String = "BillingFramework",
) : BillingLogger {
    override fun log(entry: BillingLogEntry) {
        val message = buildString {
            append(entry.name)
            if (entry.attributes.isNotEmpty()) {
                append(" ")
                // Attributes follow the map's iteration order and are joined with ", ". For
                // example, name "purchase" with sku=a and n=2 gives "purchase {sku=a, n=2}". An
                // empty map leaves only the name.
                append(entry.attributes.entries.joinToString(prefix = "{", postfix = "}") { it.formatAttribute() })
            }
        }
        when (entry.level) {
            BillingLogLevel.DEBUG -> Log.d(tag, message)
            BillingLogLevel.INFO -> Log.i(tag, message)
            BillingLogLevel.WARN -> Log.w(tag, message)
            BillingLogLevel.ERROR -> Log.e(tag, message)
        }
    }

    private fun Map.Entry<*, *>.formatAttribute(): CharSequence {
        return "$key=$value"
    }
}
