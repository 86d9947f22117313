// Part of the billing library stand-in (see ir/cafebazaar/poolakey/Payment.kt).
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(
    val localSecurityCheck: SecurityCheck,
    val enableLogging: Boolean = false,
)

sealed class SecurityCheck {
    class Enable(val rsaPublicKey: String) : SecurityCheck()
    object Disable : SecurityCheck()
}
