// Part of the billing library stand-in (see ir/cafebazaar/poolakey/Payment.kt).
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String?, val dynamicPriceToken: String?)
