package unnamed

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/** The platform views that the engine shows, with their wrappers and overlays, by view id. */
class PlatformViewsRegistry(val context: Context) {
    val platformViews = HashMap<Int, PlatformViewHandle>()
    val viewWrappers = HashMap<Int, MutatorView>()
    val overlayViews = HashMap<Int, View>()
    val eventTracker = MotionEventTracker()
}

/** A view that the engine embeds; dispose releases what it holds once the engine removes it. */
open class PlatformViewHandle(val view: View?) {
    open fun dispose() {}
}

/** The layout that holds a platform view and applies the engine's mutations to it. */
class MutatorView(context: Context) : FrameLayout(context) {
    fun clearListeners() {
        onFocusChangeListener = null
    }
}

data class TrackedEventId(val id: Long)

/** Motion events that are still being dispatched, by the id that the engine gave them. */
class MotionEventTracker {
    val events = HashMap<TrackedEventId, MotionEvent>()

    fun take(id: TrackedEventId): MotionEvent? = events.remove(id)
}

/** A touch sent by the engine: the fields that MotionEvent.obtain takes, in logical pixels. */
class TouchPayload(
    val viewId: Int,
    val motionEventId: Long,
    val pointerCount: Int,
    val rawPointerCoords: List<List<Double>>,
    val rawPointerProperties: List<List<Int>>,
    val downTime: Number,
    val eventTime: Number,
    val action: Int,
    val metaState: Int,
    val buttonState: Int,
    val xPrecision: Float,
    val yPrecision: Float,
    val deviceId: Int,
    val edgeFlags: Int,
    val source: Int,
    val flags: Int
)
