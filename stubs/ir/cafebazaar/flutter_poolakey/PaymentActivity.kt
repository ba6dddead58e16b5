// Stand-in for the Poolakey Flutter plug-in's PaymentActivity, which no reachable registry serves.
package ir.cafebazaar.flutter_poolakey

import android.app.Activity

class PaymentActivity : Activity() {
    companion object
}
