/*
 * Exercises the image and session roles of the bridge. It uses a kind 4 bridge over a real
 * ImageReader, a kind 1 bridge over an image plane, and the failure callbacks for session
 * controllers and closeable handles. Frames come from drawing into the reader's surface and then
 * idling the main looper.
 */
package unnamed

import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.os.Looper
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class CameraImagesTest {
    private val reader = ImageReader.newInstance(64, 48, PixelFormat.RGBA_8888, 2)
    private val bridge = FlutterPlatformBridge(4, BackingImageReader(reader))

    /**
     * Posting an empty canvas queues one frame, and idling the main looper delivers the
     * availability callback that was installed with a null handler.
     */
    private fun drawFrame() {
        reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun readerWrapperHandsOnTheBackingReadersImagesAndEvents() {
        assertEquals(listOf(PixelFormat.RGBA_8888, 2, 64, 48),
            listOf(bridge.getImageFormat(), bridge.getMaxImages(), bridge.getWidth(), bridge.getHeight()))
        assertSame(reader.surface, bridge.getSurface())
        // No frame has been drawn yet, so the reader has nothing to hand out.
        assertNull(bridge.acquireNextImage())

        val readers = ArrayList<ImageReaderSource>()
        val executed = ArrayList<Runnable>()
        // The executor records each runnable and runs it inline, so its count shows how many
        // callbacks went through it.
        bridge.setOnImageAvailableListener({ readers.add(it) }, { executed.add(it); it.run() })
        drawFrame()
        // The listener receives the bridge itself rather than the backing reader.
        assertEquals(listOf(bridge), readers)
        assertEquals(1, executed.size)

        // The first image is never closed, which works because maxImages is 2 and only two images
        // are acquired.
        val image = bridge.acquireLatestImage() as SizedImageWrapper
        val mediaImage = (image.image as MediaCameraImage).image
        assertEquals(listOf(64, 48), listOf(image.getWidth(), image.getHeight()))
        assertEquals(mediaImage.timestamp, image.getImageInfo().getTimestamp())
        assertSame(CaptureTags.empty, image.info.result.tags)

        // After clearing, the next frame still queues but reaches no listener.
        bridge.clearOnImageAvailableListener()
        drawFrame()
        assertEquals(1, readers.size)
        assertEquals(48, bridge.acquireNextImage()!!.getHeight())
        bridge.close()
    }

    @Test
    fun planeGivesItsStridesAndBuffer() {
        drawFrame()
        val image = (bridge.acquireNextImage() as SizedImageWrapper).image as MediaCameraImage
        val buffer = ByteBuffer.allocate(8)
        // Image.Plane has no public constructor, so the reader's inner plane class is built
        // reflectively with row stride 256, pixel stride 4 and a given buffer.
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val plane = ReflectionHelpers.callConstructor(planeClass as Class<Image.Plane>,
            ClassParameter(Class.forName("android.media.ImageReader\$SurfaceImage"), image.image),
            ClassParameter.from(Int::class.java, 256), ClassParameter.from(Int::class.java, 4),
            ClassParameter(ByteBuffer::class.java, buffer))
        val planeBridge = FlutterPlatformBridge(1, plane)
        assertEquals(listOf(256, 4), listOf(planeBridge.getRowStride(), planeBridge.getPixelStride()))
        assertSame(buffer, planeBridge.getBuffer())
    }

    @Test
    fun failedOpenClosesTheSessionOnlyWhileOpeningClosedOrReleasing() {
        // For every state the opener is stopped, but only OPENING, CLOSED and RELEASING move to
        // RELEASED.
        for (state in SessionState.values()) {
            val session = SessionController()
            session.state = state
            FlutterPlatformBridge(7, session).onFailure(RuntimeException("open failed"))
            assertTrue(session.sessionOpener.stopped)
            val closes = state == SessionState.OPENING || state == SessionState.CLOSED || state == SessionState.RELEASING
            assertEquals(if (closes) SessionState.RELEASED else state, session.state)
        }
        // A cancellation leaves an opening session untouched.
        val session = SessionController()
        session.state = SessionState.OPENING
        FlutterPlatformBridge(7, session).onFailure(CancellationException())
        assertEquals(SessionState.OPENING, session.state)
    }

    @Test
    fun otherKindsCloseTheirHandleOnFailure() {
        var closed = false
        // A kind 3 bridge closes its AutoCloseable on failure.
        FlutterPlatformBridge(3, CloseableHandle { closed = true }).onFailure(RuntimeException())
        assertTrue(closed)
    }
}
