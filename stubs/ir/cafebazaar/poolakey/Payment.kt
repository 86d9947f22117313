// Stand-in for the store's billing library, which no registry reachable here serves. The store is
// a billing service and is not rebuilt: this always connects, knows only the products and holds
// only the purchases that a test's own call puts in StandInStore, and never takes a payment.
// Nothing in the app fills StandInStore. Only the members BazaarBillingPlugin calls are here.
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.SkuDetails
import ir.cafebazaar.poolakey.request.PurchaseRequest

/** What the stand-in store knows: empty until a test adds to it. */
object StandInStore {
    val products = mutableListOf<SkuDetails>()
    val purchases = mutableListOf<PurchaseInfo>()
}

class Connection internal constructor(private val callback: ConnectionCallback) {
    fun disconnect() = callback.disconnected()
}

class ConnectionCallback {
    var connectionSucceed: () -> Unit = {}
    var connectionFailed: (Throwable) -> Unit = {}
    var disconnected: () -> Unit = {}
}

class SkuDetailsCallback {
    var getSkuDetailsSucceed: (List<SkuDetails>) -> Unit = {}
    var getSkuDetailsFailed: (Throwable) -> Unit = {}
}

class PurchaseCallback {
    var purchaseFlowBegan: () -> Unit = {}
    var failedToBeginFlow: (Throwable) -> Unit = {}
    var purchaseSucceed: (PurchaseInfo) -> Unit = {}
    var purchaseCanceled: () -> Unit = {}
    var purchaseFailed: (Throwable) -> Unit = {}
}

class PurchaseQueryCallback {
    var querySucceed: (List<PurchaseInfo>) -> Unit = {}
    var queryFailed: (Throwable) -> Unit = {}
}

class ConsumeCallback {
    var consumeSucceed: () -> Unit = {}
    var consumeFailed: (Throwable) -> Unit = {}
}

@Suppress("UNUSED_PARAMETER")
class Payment(context: Context, config: PaymentConfiguration) {

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val handlers = ConnectionCallback().apply(callback)
        handlers.connectionSucceed()
        return Connection(handlers)
    }

    fun getInAppSkuDetails(skuIds: List<String>, callback: SkuDetailsCallback.() -> Unit) {
        SkuDetailsCallback().apply(callback)
            .getSkuDetailsSucceed(StandInStore.products.filter { it.sku in skuIds })
    }

    fun purchaseProduct(
        registry: ActivityResultRegistry,
        request: PurchaseRequest,
        callback: PurchaseCallback.() -> Unit
    ) {
        val handlers = PurchaseCallback().apply(callback)
        handlers.purchaseFlowBegan()
        handlers.purchaseFailed(IllegalStateException("not paid: the stand-in store takes no payment"))
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        PurchaseQueryCallback().apply(callback).querySucceed(StandInStore.purchases.toList())
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val handlers = ConsumeCallback().apply(callback)
        if (StandInStore.purchases.removeAll { it.purchaseToken == purchaseToken }) {
            handlers.consumeSucceed()
        } else {
            handlers.consumeFailed(IllegalArgumentException("no purchase holds this token"))
        }
    }
}
