// Stand-in for ML Kit's component discovery service, which no reachable registry serves as a plain jar:
// an empty service whose manifest entry carries the component registrars as meta-data.
package com.google.mlkit.common.internal

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MlKitComponentDiscoveryService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
