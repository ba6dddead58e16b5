/*
 * Drives the bridge's three purchase entry points against a fake store reached through
 * BillingServiceProxy. Each test sets the store's answer and starts purchases from a kind 1 bridge
 * over a live activity. It then checks the requests the store recorded, the activity's result and
 * finish state, the intents launched, or whether the fallback ran.
 */
package unnamed

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import ir.cafebazaar.flutter_poolakey.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    private val activity = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
    private val bridge = FlutterPlatformBridge(1, activity)
    private val store = StoreBillingService()
    private val service = BillingServiceProxy(store)
    private var fellBack = false
    private val fallback = PurchaseFallback { fellBack = true }

    /**
     * Uses sku "coins" with a payload, an optional dynamic price token and cutout on. Sender
     * launches use request code 1 and intent launches use code 2.
     */
    private fun call(token: String? = null, subscription: Boolean = false) = PurchaseCall(
        PurchaseParams("coins", "payload", token, true), PurchaseResultSender(activity, 0),
        SkuRequest(subscription), ResultLauncher(activity, 1), ResultLauncher(activity, 2)
    )

    /**
     * Matches PurchaseResultSender.deliver: RESULT_CANCELED, the code in ERROR_CODE, and a
     * finishing activity.
     */
    private fun assertEndedWithError(code: Int) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(code, shadowOf(activity).resultIntent.getIntExtra("ERROR_CODE", 0))
    }

    @Test
    fun unpaidStoreAnswerEndsEachPurchaseWithError6() {
        bridge.startPurchase(call(), service, fallback)
        assertEndedWithError(6)
        // The activity is already finishing, yet the next two calls still reach the store.
        bridge.startSubscriptionPurchase(call(subscription = true), service, fallback)
        bridge.startPurchaseWithDynamicPrice(call("token"), service, fallback)
        // The type "inapp" or "subs" comes from SkuRequest.skuType. The dynamic price request has
        // null in the type position and a Bundle of extras after the payload.
        assertEquals(listOf(3, "unnamed.app", "coins", "inapp", "payload"), store.requests[0].take(5))
        assertEquals(listOf(6, "unnamed.app", "coins", "subs", "payload", null), store.requests[1])
        assertEquals(listOf(8, "unnamed.app", "coins", null, "payload"), store.requests[2].take(5))
        val extras = store.requests[2][5] as Bundle
        assertEquals(listOf("token", true), listOf(extras.getString("DYNAMIC_PRICE_TOKEN"), extras.getBoolean("CUTOUT_MODE_IS_SHORT_EDGES")))
        assertFalse(fellBack)
    }

    @Test
    fun dynamicPriceTokenIsRefusedBeforeAnyTransaction() {
        // A token on a plain or subscription purchase fails with code 5 before the store sees any
        // request.
        bridge.startPurchase(call("token"), service, fallback)
        bridge.startSubscriptionPurchase(call("token"), service, fallback)
        assertEndedWithError(5)
        assertTrue(store.requests.isEmpty())
    }

    @Test
    fun paidPurchaseLaunchesTheBuyIntentSender() {
        val pendingIntent = PendingIntent.getActivity(activity, 0, Intent("buy"), PendingIntent.FLAG_IMMUTABLE)
        // A zero response with a PendingIntent launches its IntentSender under code 1 and leaves
        // the activity running.
        store.responseCode = 0
        store.buyIntent = pendingIntent
        bridge.startPurchase(call(), service, fallback)
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(listOf(pendingIntent.intentSender, 1), listOf(request.intentSender, request.requestCode))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun paidSubscriptionAndDynamicPriceLaunchTheBuyIntent() {
        store.responseCode = 0
        store.buyIntent = Intent("buy")
        bridge.startSubscriptionPurchase(call(subscription = true), service, fallback)
        bridge.startPurchaseWithDynamicPrice(call("token"), service, fallback)
        // Subscription and dynamic price purchases each start the buy intent under code 2.
        for (i in 0..1) {
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(listOf("buy", 2), listOf(started.intent.action, started.requestCode))
        }
        assertFalse(fellBack)
    }

    @Test
    fun paidAnswerWithoutBuyIntentRunsTheFallback() {
        // A zero response with no buy intent runs the fallback and launches nothing.
        store.responseCode = 0
        bridge.startPurchase(call(), service, fallback)
        assertTrue(fellBack)
        assertNull(shadowOf(activity).lastIntentSenderRequest)
    }
}
