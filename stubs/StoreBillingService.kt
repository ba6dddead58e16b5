// Stand-in for the app store's in-app billing service, which runs only inside the store app. It reads
// transactions 3 (purchase), 6 (subscription) and 8 (dynamic price) as the bridge writes them and
// answers unpaid unless a test's own call sets responseCode and buyIntent.
package unnamed

import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class StoreBillingService : Binder() {
    /** Non-zero by default: the purchase is not paid. */
    var responseCode = 1
    var buyIntent: Parcelable? = null

    /** The transaction code, package, sku, sku type, payload and extras of each request, in order. */
    val requests = ArrayList<List<Any?>>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 3 && code != 6 && code != 8) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface("com.android.vending.billing.IInAppBillingService")
        data.readInt()
        val packageName = data.readString()
        val sku = data.readString()
        val skuType = if (code == 8) null else data.readString()
        val payload = data.readString()
        val extras = if (code == 8 && data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
        requests.add(listOf(code, packageName, sku, skuType, payload, extras))
        val response = Bundle()
        response.putInt("RESPONSE_CODE", responseCode)
        if (responseCode == 0 && buyIntent != null) {
            response.putParcelable("BUY_INTENT", buyIntent)
        }
        reply!!.writeNoException()
        reply.writeInt(1)
        response.writeToParcel(reply, 0)
        return true
    }
}
