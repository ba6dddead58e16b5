// Stand-in for androidx.camera's ExtraCroppingQuirk, which no reachable registry serves as a plain jar.
package androidx.camera.camera2.internal.compat.quirk

import android.os.Build

/** Devices whose camera crops more than asked: here, Samsung tablets of the SM-T5 line. */
class ExtraCroppingQuirk {
    companion object {
        fun load(): Boolean = "samsung".equals(Build.MANUFACTURER, ignoreCase = true) && Build.MODEL.startsWith("SM-T5")
    }
}
