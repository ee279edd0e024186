/*
 * Keeps the failing status code as a field and puts both code and message into the exception text.
 */
package com.talrobex.remoteconfig.sirius

class SiriusRemoteConfigException(
    val code: Int,
    message: String
) : IllegalStateException("Sirius appConfig failed: code=$code, message=$message")
