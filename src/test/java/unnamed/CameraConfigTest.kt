/*
 * Checks the camera configuration roles of the bridge under Robolectric. It covers feature group
 * resolution against a camera's supported sets, capture request options in a mutable store, the
 * wrapping of camera devices and session sources, and device quirks that appear only for matching
 * build fields.
 */
package unnamed

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import unnamed.CameraFeature.FPS_60
import unnamed.CameraFeature.HDR_HLG10
import unnamed.CameraFeature.PREVIEW_STABILIZATION

@RunWith(RobolectricTestRunner::class)
class CameraConfigTest {
    private val request = FeatureGroupRequest(setOf(HDR_HLG10), listOf("preview"))

    /**
     * Builds a kind 1 bridge over a camera that allows two use cases, then resolves `request` with
     * the optional features in priority order.
     */
    private fun resolve(supported: List<Set<CameraFeature>>?, vararg optional: Any?) =
        FlutterPlatformBridge(1, CameraInfoSource(supported, 2))
            .resolveFeatureGroupByPriority(request, arrayListOf(*optional), 0, emptyList())

    @Test
    fun resolvesTheHighestPrioritySupportedFeatureSet() {
        // FPS_60 is listed first but the only supported set lacks it, so the result keeps
        // HDR_HLG10 plus stabilization.
        val result = resolve(listOf(setOf(HDR_HLG10, PREVIEW_STABILIZATION)), FPS_60, PREVIEW_STABILIZATION)
        assertEquals("ResolvedFeatureGroup(features=[HDR_HLG10, PREVIEW_STABILIZATION])",
            (result as FeatureGroupSupported).group.toString())
    }

    @Test
    fun unreadableOrUnsupportedCameraResolvesToUnsupported() {
        // Unreadable sets and a set missing the required HDR_HLG10 both give the shared instance,
        // hence assertSame.
        assertSame(FeatureGroupUnsupported.instance, resolve(null, FPS_60))
        assertSame(FeatureGroupUnsupported.instance, resolve(listOf(setOf(FPS_60)), FPS_60))
        // An optional value that is not a feature surfaces as a ClassCastException instead of an
        // unsupported result.
        assertThrows(ClassCastException::class.java) { resolve(listOf(setOf(HDR_HLG10)), "not a feature") }
    }

    @Test
    fun captureRequestOptionKeepsTheLatestValueWithItsPriority() {
        val bridge = FlutterPlatformBridge(30)
        bridge.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, 1, OptionPriority.OPTIONAL)
        // The second insert replaces the first under the key built by CaptureKeyOptions.optionFor,
        // and the map keeps the new priority.
        bridge.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, 2, OptionPriority.ALWAYS_OVERRIDE)
        assertEquals(mapOf("camera2.captureRequest.option.android.control.aeMode" to Pair(OptionPriority.ALWAYS_OVERRIDE, 2)),
            (bridge.target as MutableOptionStore).options)
    }

    @Test
    fun deviceCompatWrapsTheCameraDevice() {
        // CameraDevice is abstract, so Robolectric instantiates the framework's implementation
        // class directly.
        val device = Shadow.newInstanceOf("android.hardware.camera2.impl.CameraDeviceImpl") as CameraDevice
        assertSame(device, (FlutterPlatformBridge(device, Handler(Looper.getMainLooper())).target as CameraCompatApi28).device)
        val source = SessionConfigSource()
        assertSame(source, (FlutterPlatformBridge(source).target as CameraCompatImpl).source)
    }

    @Test
    fun deviceQuirksApplyOnlyToTheirDevices() {
        // With the default build fields neither kind finds a quirk; setting the manufacturer and
        // model then turns on one quirk for each kind.
        assertNull(FlutterPlatformBridge(14).target)
        assertNull(FlutterPlatformBridge(26).target)
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-T580")
        assertTrue(FlutterPlatformBridge(26).target is ExtraCroppingQuirk)
        assertNull(FlutterPlatformBridge(14).target)
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 8")
        assertTrue(FlutterPlatformBridge(14).target is ExtraSupportedSurfaceCombinationsQuirk)
    }
}
