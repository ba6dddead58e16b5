// Stand-in for the Flutter engine's binary messenger, which only the engine provides: it keeps a
// handler per channel name and lets a caller send a message to a channel and read the reply.
package unnamed

import java.nio.ByteBuffer

class EngineMessenger : MessageChannelHost {
    private val handlers = HashMap<String, (ByteBuffer) -> ByteBuffer?>()

    override fun setMessageHandler(channel: String, handler: (ByteBuffer) -> ByteBuffer?) {
        handlers[channel] = handler
    }

    /** The handler's reply to `message`; null when nobody listens on the channel or the call is not implemented. */
    fun send(channel: String, message: ByteBuffer): ByteBuffer? = handlers[channel]?.invoke(message)
}
