package unnamed

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk

enum class CameraFeature { HDR_HLG10, FPS_60, PREVIEW_STABILIZATION, IMAGE_ULTRA_HDR }

/** Features that must all be on, and the use cases that have to run with them. */
class FeatureGroupRequest(val requiredFeatures: Set<CameraFeature>, val useCases: List<Any?>)

/**
 * What a camera supports: each set of features that it can run together, with at most
 * maxUseCases use cases. Null sets mean the camera info cannot be read.
 */
class CameraInfoSource(val supportedFeatureSets: List<Set<CameraFeature>>?, val maxUseCases: Int)

class CameraInfoAccessException(message: String) : Exception(message)

sealed class FeatureGroupResult

class FeatureGroupSupported(val group: FlutterPlatformBridge) : FeatureGroupResult()

class FeatureGroupUnsupported private constructor() : FeatureGroupResult() {
    companion object {
        val instance = FeatureGroupUnsupported()
    }
}

object FeatureGroupChecker {
    /** Returns when the camera supports the resolved features for the request's use cases. */
    fun verify(cameraInfo: CameraInfoSource, request: FeatureGroupRequest, resolvedGroup: FlutterPlatformBridge) {
        val supported = cameraInfo.supportedFeatureSets ?: throw CameraInfoAccessException("Camera info is unavailable")
        val features = resolvedGroup.target as Set<*>
        require(request.useCases.size <= cameraInfo.maxUseCases) { "Too many use cases: " + request.useCases.size }
        require(supported.any { it.containsAll(features) }) { "Unsupported features: $features" }
    }
}

object CollectionSizing {
    /** A HashMap capacity that holds n entries under the default load factor without rehashing. */
    fun capacityFor(n: Int): Int = if (n < 3) n + 1 else (n / 0.75f + 1.0f).toInt()
}

enum class OptionPriority { ALWAYS_OVERRIDE, REQUIRED, OPTIONAL }

class MutableOptionStore private constructor() {
    /** Each option's value with the priority it was inserted at. */
    val options = HashMap<Any, Pair<OptionPriority, Any?>>()

    fun insertOption(option: Any, priority: OptionPriority, value: Any?) {
        options[option] = Pair(priority, value)
    }

    companion object {
        fun create(): MutableOptionStore = MutableOptionStore()
    }
}

object CaptureKeyOptions {
    fun optionFor(key: CaptureRequest.Key<*>): String = "camera2.captureRequest.option." + key.name
}

class CallbackHandler(val handler: Handler)

class SessionConfigSource

/** Camera device access from API 28 on. */
class CameraCompatApi28(val device: CameraDevice, val handler: Any?)

/** Camera device access below API 28, or built from a session configuration. */
class CameraCompatImpl private constructor(
    val device: CameraDevice?,
    val handler: CallbackHandler?,
    val source: SessionConfigSource?
) {
    constructor(device: CameraDevice, handler: CallbackHandler) : this(device, handler, null)

    constructor(source: SessionConfigSource) : this(null, null, source)
}

/** The quirks that apply to this device, looked up by class. */
class Quirks(private val quirks: List<Any>) {
    fun get(quirkClass: Class<*>): Any? = quirks.firstOrNull { quirkClass.isInstance(it) }
}

object CameraDeviceQuirks {
    val all: Quirks
        get() = Quirks(
            listOfNotNull(
                if (ExtraCroppingQuirk.load()) ExtraCroppingQuirk() else null,
                if (ExtraSupportedSurfaceCombinationsQuirk.load()) ExtraSupportedSurfaceCombinationsQuirk() else null
            )
        )
}
