/*
 * Adapts camera frames and image readers to the CameraImage and ImageReaderSource interfaces, and
 * holds capture session state. BackingImageReader wraps each android.media.Image it acquires in a
 * MediaCameraImage. It turns the platform availability callback into an ImageAvailableListener
 * call, run inline or on a given executor, and ListenerAdapter then puts the bridge in place of
 * the reader argument. SizedImageWrapper gives a wrapped image another size and info, and
 * SessionController keeps a session's state next to its opener.
 */
package unnamed

import android.media.Image
import android.media.ImageReader
import android.util.Log
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor

interface CameraImage {
    fun getWidth(): Int
    fun getHeight(): Int
    fun getImageInfo(): CaptureImageInfo
}

/** A camera image over an android.media.Image, keeping its size and timestamp. */
class MediaCameraImage(val image: Image) : CameraImage {
    override fun getWidth(): Int = image.width

    override fun getHeight(): Int = image.height

    /**
     * Built anew on each call from a null result, the shared empty tags and the image's own
     * timestamp, so two calls give equal timestamps in distinct objects.
     */
    override fun getImageInfo(): CaptureImageInfo =
        CaptureImageInfo(TimestampedCaptureResult(null, CaptureTags.empty, image.timestamp))
}

/** A camera image whose size and info are the given ones rather than the wrapped image's. */
class SizedImageWrapper(val image: CameraImage, val size: Size, val info: CaptureImageInfo) : CameraImage {
    /**
     * The size comes from `size`, so a wrapper over a 64x48 image reports whatever size it was
     * given.
     */
    override fun getWidth(): Int = size.width

    override fun getHeight(): Int = size.height

    override fun getImageInfo(): CaptureImageInfo = info
}

class CaptureImageInfo(val result: TimestampedCaptureResult) {
    fun getTimestamp(): Long = result.timestamp
}

class TimestampedCaptureResult(val result: Any?, val tags: CaptureTags, val timestamp: Long)

class CaptureTags private constructor() {
    companion object {
        /**
         * The only instance, so tags can be compared by identity.
         */
        val empty = CaptureTags()
    }
}

fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderSource)
}

/** Tells `listener` of a new image with the bridge, not the backing reader, as the reader. */
class ListenerAdapter(
    val bridge: FlutterPlatformBridge,
    val kind: Int,
    val listener: ImageAvailableListener?
) : ImageAvailableListener {
    /**
     * The incoming reader is ignored, and a null listener makes this a no-op.
     */
    override fun onImageAvailable(reader: ImageReaderSource) {
        listener?.onImageAvailable(bridge)
    }
}

/** The image reader behind the bridge: a real android.media.ImageReader. */
class BackingImageReader(val reader: ImageReader) : ImageReaderSource {
    /**
     * Null when the reader has no image; otherwise a fresh wrapper on each call.
     */
    override fun acquireLatestImage(): CameraImage? = reader.acquireLatestImage()?.let { MediaCameraImage(it) }

    override fun acquireNextImage(): CameraImage? = reader.acquireNextImage()?.let { MediaCameraImage(it) }

    override fun getImageFormat(): Int = reader.imageFormat

    override fun getMaxImages(): Int = reader.maxImages

    override fun close() = reader.close()

    override fun clearOnImageAvailableListener() = reader.setOnImageAvailableListener(null, null)

    override fun setOnImageAvailableListener(listener: ImageAvailableListener?, executor: Executor?) {
        // With a null handler, the platform calls back on the looper of the thread that set the
        // listener.
        reader.setOnImageAvailableListener({
            // `this` is the BackingImageReader, since a lambda does not rebind it.
            val notify = Runnable { listener?.onImageAvailable(this) }
            if (executor == null) notify.run() else executor.execute(notify)
        }, null)
    }

    override fun getHeight(): Int = reader.height

    override fun getWidth(): Int = reader.width

    override fun getSurface(): Surface? = reader.surface
}

enum class SessionState { UNINITIALIZED, INITIALIZED, GET_SURFACE, OPENED, OPENING, CLOSED, RELEASING, RELEASED }

/**
 * Once stopped it stays stopped, because nothing resets the flag.
 */
class SessionOpener {
    var stopped = false
        private set

    fun stop() {
        stopped = true
    }
}

/** A capture session's state, guarded by `lock`. */
class SessionController {
    val lock = Any()
    val sessionOpener = SessionOpener()
    var state = SessionState.UNINITIALIZED

    /**
     * Sets RELEASED whatever the current state is.
     */
    fun finishClose() {
        state = SessionState.RELEASED
    }
}

typealias CloseableHandle = AutoCloseable

object CameraLogger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun warn(tag: String, msg: String, t: Throwable) {
        Log.w(tag, msg, t)
    }

    fun error(tag: String, msg: String, t: Throwable) {
        Log.e(tag, msg, t)
    }
}
