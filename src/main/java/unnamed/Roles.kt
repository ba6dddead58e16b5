/*
 * Declares the interfaces the bridge exposes, so callers reach image planes, image readers, stored
 * instances, result callbacks, completers and option stores through one type each, plus aliases
 * for flows of untyped values.
 */
package unnamed

import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// The roles that FlutterPlatformBridge takes on, one interface each.

interface ImagePlane {
    fun getRowStride(): Int
    fun getPixelStride(): Int
    fun getBuffer(): ByteBuffer
}

/**
 * Mirrors the ImageReader methods one for one, which lets BackingImageReader delegate each call.
 */
interface ImageReaderSource {
    fun acquireLatestImage(): CameraImage?
    fun acquireNextImage(): CameraImage?
    fun getImageFormat(): Int
    fun getMaxImages(): Int
    fun close()
    fun clearOnImageAvailableListener()
    fun setOnImageAvailableListener(listener: ImageAvailableListener?, executor: Executor?)
    fun getHeight(): Int
    fun getWidth(): Int
    fun getSurface(): Surface?
}

interface InstanceProvider {
    fun get(): Any?
}

interface ResultCallback {
    fun onSuccess(result: Any?)
    /**
     * The bridge's failure path, which the tests drive to stop sessions and close handles.
     */
    fun onFailure(error: Throwable)
}

interface CompleterResolver {
    fun attachCompleter(completer: ResultCompleter): Any?
}

interface ConfigBuilder {
    fun getMutableConfig(): MutableOptionStore
}

typealias ValueFlow = Flow<Any?>

typealias ValueCollector = FlowCollector<Any?>

// Types that only travel through the bridge's constructors.
class ChannelCallback

class ListenerOwner

class ContextOptions
