// Stand-in for androidx.camera's ExtraSupportedSurfaceCombinationsQuirk, which no reachable registry serves as a plain jar.
package androidx.camera.camera2.internal.compat.quirk

import android.os.Build

/** Devices that run more surface combinations than their hardware level lists: here, Pixel phones. */
class ExtraSupportedSurfaceCombinationsQuirk {
    companion object {
        fun load(): Boolean = "google".equals(Build.MANUFACTURER, ignoreCase = true) && Build.MODEL.startsWith("Pixel")
    }
}
