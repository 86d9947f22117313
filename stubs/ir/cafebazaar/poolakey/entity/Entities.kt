// Part of the billing library stand-in (see ir/cafebazaar/poolakey/Payment.kt).
package ir.cafebazaar.poolakey.entity

class SkuDetails(val sku: String, val price: String, val title: String, val description: String)

enum class PurchaseState { PURCHASED, REFUNDED }

class PurchaseInfo(
    val productId: String,
    val purchaseToken: String,
    val orderId: String,
    val payload: String,
    val purchaseTime: Long,
    val purchaseState: PurchaseState,
)
