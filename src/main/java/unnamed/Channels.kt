package unnamed

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/** The engine's messenger: one binary message handler per channel name, answering with a reply. */
interface MessageChannelHost {
    fun setMessageHandler(channel: String, handler: (ByteBuffer) -> ByteBuffer?)
}

class MethodCall(val method: String, val arguments: Any?)

interface MethodCallCodec {
    fun decodeMethodCall(message: ByteBuffer): MethodCall
}

/** Method calls as UTF-8 JSON objects: {"method": name, "args": arguments}. */
class JsonCallCodec private constructor() : MethodCallCodec {
    override fun decodeMethodCall(message: ByteBuffer): MethodCall {
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        return MethodCall(json.getString("method"), json.opt("args").takeUnless { it == JSONObject.NULL })
    }

    companion object {
        val instance = JsonCallCodec()
    }
}

/** Method calls in the standard binary codec: the method name, then the arguments, each a typed value. */
class StandardCallCodec private constructor() : MethodCallCodec {
    override fun decodeMethodCall(message: ByteBuffer): MethodCall {
        message.order(ByteOrder.LITTLE_ENDIAN)
        val method = readValue(message)
        val arguments = readValue(message)
        require(method is String && !message.hasRemaining()) { "Method call corrupted" }
        return MethodCall(method, arguments)
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val size = buffer.get().toInt() and 0xff) {
        254 -> buffer.getChar().code
        255 -> buffer.getInt()
        else -> size
    }

    private fun readValue(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.getInt()
        4 -> buffer.getLong()
        6 -> {
            // Doubles are aligned to 8 bytes from the start of the message.
            val mod = buffer.position() % 8
            if (mod != 0) buffer.position(buffer.position() + 8 - mod)
            buffer.getDouble()
        }
        7 -> ByteArray(readSize(buffer)).also { buffer.get(it) }.toString(Charsets.UTF_8)
        12 -> List(readSize(buffer)) { readValue(buffer) }
        13 -> HashMap<Any?, Any?>().also { map -> repeat(readSize(buffer)) { map[readValue(buffer)] = readValue(buffer) } }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    companion object {
        val instance = StandardCallCodec()
    }
}

/** A method channel: `name` on `host`, its calls decoded with `codec`. */
class ChannelBinding(val host: MessageChannelHost, val name: String, val codec: MethodCallCodec) {
    fun setHandler(handler: ChannelCallHandler) {
        host.setMessageHandler(name) { message ->
            try {
                handler.onMethodCall(codec.decodeMethodCall(message))
            } catch (e: Exception) {
                // An undecodable call is answered like an unknown method, with an empty reply.
                Log.e("MethodChannel#$name", "Failed to handle method call", e)
                null
            }
        }
    }
}

/**
 * The handler of the scribe and mouse cursor channels. Nothing in the bridge handles their
 * methods, so every call is answered as not implemented: an empty (null) reply.
 */
class ChannelCallHandler(val kind: Int, val bridge: FlutterPlatformBridge) {
    fun onMethodCall(call: MethodCall): ByteBuffer? {
        Log.d("ChannelCallHandler", "Method not implemented: " + call.method + " " + call.arguments)
        return null
    }
}

typealias MessageHandlerAdapter = ChannelCallHandler
