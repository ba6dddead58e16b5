/*
 * Sends raw channel messages through a messenger and checks how the JSON and standard codecs
 * decode them. Every decoded call ends in ChannelCallHandler, which answers null.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val messenger = EngineMessenger()

    /**
     * Only calls that reach ChannelCallHandler log under its tag; decode failures log under
     * MethodChannel#name instead.
     */
    private fun handledCalls() = ShadowLog.getLogsForTag("ChannelCallHandler").map { it.msg }

    @Test
    fun scribeChannelDecodesJsonCallsAndAnswersNotImplemented() {
        FlutterPlatformBridge(messenger, 28)
        val call = """{"method":"Scribe.isFeatureAvailable","args":[1,"a"]}"""
        assertNull(messenger.send("flutter/scribe", ByteBuffer.wrap(call.toByteArray())))
        assertEquals(listOf("Method not implemented: Scribe.isFeatureAvailable [1,\"a\"]"), handledCalls())
    }

    @Test
    fun mouseCursorChannelDecodesStandardCalls() {
        FlutterPlatformBridge(messenger, 0)
        val out = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN)
        fun string(value: String) = out.put(7).put(value.length.toByte()).put(value.toByteArray())
        // Encodes the method "activateSystemCursor" and a one-entry map from "device" to a
        // four-item list: int -2, long 2^40, null and a double.
        string("activateSystemCursor").put(13).put(1)
        string("device").put(12).put(4).put(3).putInt(-2).put(4).putLong(1L shl 40).put(0).put(6)
        // Pads so the double starts on an 8-byte boundary from the message start, which is where
        // readValue expects it.
        while (out.position() % 8 != 0) out.put(0)
        out.putDouble(1.5).flip()
        assertNull(messenger.send("flutter/mousecursor", out))
        assertEquals(listOf("Method not implemented: activateSystemCursor {device=[-2, ${1L shl 40}, null, 1.5]}"),
            handledCalls())
    }

    @Test
    fun undecodableCallsAreAnsweredEmptyWithoutReachingTheHandler() {
        FlutterPlatformBridge(messenger, 28)
        FlutterPlatformBridge(messenger, 1)
        // Non-JSON text fails JSONObject parsing. In the next message, the name and a null
        // argument leave one byte over, so the codec's require fails.
        assertNull(messenger.send("flutter/scribe", ByteBuffer.wrap("not json".toByteArray())))
        // A method name followed by bytes that belong to no value.
        assertNull(messenger.send("flutter/mousecursor", ByteBuffer.wrap(byteArrayOf(7, 1, 'm'.code.toByte(), 0, 9))))
        assertEquals(emptyList<String>(), handledCalls())
    }
}
