/*
 * Bridges a Capacitor web layer to the Poolakey in-app billing library, turning each JavaScript
 * call into a billing request and answering it with a JSObject or a coded rejection. Each billing
 * method goes through withConnection, which shares one Poolakey connection and queues callbacks
 * until that connection succeeds or fails. flush then hands the outcome to every queued callback.
 * Rejections use UNAVAILABLE when connecting failed and FAILED or CANCELLED when the billing
 * request itself did not succeed.
 */
package ir.briroto.app

import android.content.pm.PackageManager
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

@CapacitorPlugin(name = "BazaarBilling")
class BazaarBillingPlugin : Plugin() {

    /**
     * Non-null from the start of a connect attempt until it fails, disconnects or the plugin is
     * destroyed, so a second caller can see that an attempt is already running.
     */
    private var connection: Connection? = null
    private var connected = false
    /**
     * Callbacks that arrived before the connection finished; they are emptied only by flush.
     */
    private val waiting = mutableListOf<(Throwable?) -> Unit>()

    private val payment: Payment by lazy {
        // A blank RSA public key disables the local signature check.
        val publicKey = "".ifBlank { null }
        val pc = PaymentConfiguration(
            localSecurityCheck = if (publicKey != null) SecurityCheck.Enable(rsaPublicKey = publicKey)
            else SecurityCheck.Disable,
            enableLogging = false,
        )
        // Built lazily, on first use, from the plugin's context.
        Payment(context, pc)
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false;
     * any other exception is not caught here.
     */
    private fun bazaarInstalled(): Boolean = try {
        context.packageManager.getPackageInfo(BAZAAR_PACKAGE, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    private fun withConnection(block: (error: Throwable?) -> Unit) {
        // Reads and changes to connected, waiting and connection in this method all happen inside
        // this UI-thread block.
        activity.runOnUiThread {
            if (connected) { block(null); return@runOnUiThread }
            waiting.add(block)
            // Only the first waiting caller starts a connect; for example, three calls made before
            // it completes trigger one connect, and all three are answered by a single flush.
            if (connection != null) return@runOnUiThread
            connection = payment.connect {
                connectionSucceed = {
                    connected = true
                    flush(null)
                }
                connectionFailed = { t ->
                    connected = false
                    connection = null
                    flush(t)
                }
                // Clearing connection here makes the next withConnection start a fresh connect.
                disconnected = {
                    connected = false
                    connection = null
                }
            }
        }
    }

    private fun flush(error: Throwable?) {
        // Copying before clearing lets a callback that calls withConnection again add to a new,
        // empty list instead of the one being iterated.
        val pending = waiting.toList()
        waiting.clear()
        for (cb in pending) cb(error)
    }

    private fun purchaseJson(info: PurchaseInfo): JSObject =
        JSObject().apply {
            put("productId", info.productId)
            put("purchaseToken", info.purchaseToken)
            put("orderId", info.orderId)
            put("payload", info.payload)
            put("purchaseTime", info.purchaseTime)
            // The purchase state is sent as its enum constant name.
            put("state", info.purchaseState.name)
        }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // A missing store app resolves with available false instead of rejecting, and no
        // connection is attempted.
        if (!bazaarInstalled()) {
            call.resolve(JSObject().put("available", false).put("reason", "not_installed"))
            return
        }
        // A connection error also resolves rather than rejects, using the error message as the
        // reason when one exists.
        withConnection { error ->
            call.resolve(
                JSObject().put("available", error == null).also { o ->
                    if (error != null) o.put("reason", error.message ?: "connection_failed")
                }
            )
        }
    }

    @PluginMethod
    fun getSkuDetails(call: PluginCall) {
        // An absent skus array is treated like an empty one and answered with an empty items list,
        // without connecting.
        val skus = call.getArray("skus")?.toList<String>() ?: emptyList()
        if (skus.isEmpty()) {
            call.resolve(JSObject().put("items", JSArray()))
            return
        }
        withConnection { error ->
            if (error != null) {
                call.reject(error.message ?: "connection_failed", "UNAVAILABLE")
                return@withConnection
            }
            payment.getInAppSkuDetails(skus) {
                getSkuDetailsSucceed = { details ->
                    val arr = JSArray()
                    for (d in details) {
                        arr.put(
                            JSObject()
                                .put("sku", d.sku)
                                .put("price", d.price)
                                .put("title", d.title)
                                .put("description", d.description)
                        )
                    }
                    call.resolve(JSObject().put("items", arr))
                }
                getSkuDetailsFailed = { t ->
                    call.reject(t.message ?: "sku_details_failed", "FAILED")
                }
            }
        }
    }

    @PluginMethod
    fun capabilities(call: PluginCall) {
        // Fixed answer that needs no connection.
        call.resolve(JSObject().put("dynamicPrice", true))
    }

    @PluginMethod
    fun purchase(call: PluginCall) {
        val sku = call.getString("sku")
        if (sku.isNullOrBlank()) {
            call.reject("sku is required", "FAILED")
            return
        }
        val payload = call.getString("payload")
        // A blank token becomes null, while payload is passed on even when null.
        val dynamicPriceToken = call.getString("dynamicPriceToken")?.takeIf { it.isNotBlank() }

        withConnection { error ->
            if (error != null) {
                call.reject(error.message ?: "connection_failed", "UNAVAILABLE")
                return@withConnection
            }
            payment.purchaseProduct(
                registry = activity.activityResultRegistry,
                request = PurchaseRequest(sku, payload, dynamicPriceToken)
            ) {
                // Starting the flow answers nothing, so the call stays open until success, cancel
                // or failure settles it.
                purchaseFlowBegan = { }
                failedToBeginFlow = { t ->
                    call.reject(t.message ?: "flow_failed", "FAILED")
                }
                purchaseSucceed = { info -> call.resolve(purchaseJson(info)) }
                // Cancellation gets its own CANCELLED code, so callers can tell it apart from a
                // FAILED purchase.
                purchaseCanceled = { call.reject("cancelled", "CANCELLED") }
                purchaseFailed = { t -> call.reject(t.message ?: "purchase_failed", "FAILED") }
            }
        }
    }

    @PluginMethod
    fun getPurchases(call: PluginCall) {
        withConnection { error ->
            if (error != null) {
                call.reject(error.message ?: "connection_failed", "UNAVAILABLE")
                return@withConnection
            }
            payment.getPurchasedProducts {
                querySucceed = { purchases ->
                    val arr = JSArray()
                    for (p in purchases) arr.put(purchaseJson(p))
                    call.resolve(JSObject().put("items", arr))
                }
                queryFailed = { t -> call.reject(t.message ?: "query_failed", "FAILED") }
            }
        }
    }

    @PluginMethod
    fun consume(call: PluginCall) {
        // The purchase token is the one purchaseJson returns under purchaseToken.
        val token = call.getString("purchaseToken")
        if (token.isNullOrBlank()) {
            call.reject("purchaseToken is required", "FAILED")
            return
        }
        withConnection { error ->
            if (error != null) {
                call.reject(error.message ?: "connection_failed", "UNAVAILABLE")
                return@withConnection
            }
            payment.consumeProduct(token) {
                consumeSucceed = { call.resolve(JSObject().put("consumed", true)) }
                consumeFailed = { t -> call.reject(t.message ?: "consume_failed", "FAILED") }
            }
        }
    }

    /**
     * Resetting the fields means any later withConnection opens a new connection; callbacks still
     * in waiting are not flushed here.
     */
    override fun handleOnDestroy() {
        connection?.disconnect()
        connection = null
        connected = false
        super.handleOnDestroy()
    }

    companion object {
        private const val BAZAAR_PACKAGE = "com.farsitel.bazaar"
    }
}
