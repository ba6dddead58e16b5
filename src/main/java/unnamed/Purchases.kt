package unnamed

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.IBinder

class PurchaseParams(
    val sku: String,
    val developerPayload: String?,
    val dynamicPriceToken: String?,
    val cutoutShortEdges: Boolean
)

class SkuRequest(val subscription: Boolean) {
    fun skuType(): String = if (subscription) "subs" else "inapp"
}

/** Runs when the store answers without a buy intent. */
typealias PurchaseFallback = Runnable

class PurchaseError(val code: Int)

class PurchaseResultSender(val activity: Activity, val kind: Int) {
    /** Ends the purchase with the error: the activity's result carries its code and the activity finishes. */
    fun deliver(error: PurchaseError) {
        activity.setResult(Activity.RESULT_CANCELED, Intent().putExtra("ERROR_CODE", error.code))
        activity.finish()
    }
}

/** Starts the store's purchase screen from `activity` for a result. */
class ResultLauncher(val activity: Activity, val requestCode: Int) {
    fun launch(sender: IntentSender) {
        activity.startIntentSenderForResult(sender, requestCode, null, 0, 0, 0)
    }

    fun launch(intent: Intent) {
        activity.startActivityForResult(intent, requestCode)
    }
}

class PurchaseCall(
    val params: PurchaseParams,
    val callback: PurchaseResultSender,
    val request: SkuRequest,
    val senderLauncher: ResultLauncher,
    val intentLauncher: ResultLauncher
)

/** The store's in-app billing service. */
interface BillingService

/** The billing service in the store's process, reached through its binder. */
class BillingServiceProxy(val remote: IBinder) : BillingService

object BillingServiceStub {
    /** The default implementation used when the remote transaction is not handled; null unless set. */
    var marker: BillingService? = null
}
