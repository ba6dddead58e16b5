/*
 * Tests the platform view role of the bridge on a registry holding one view whose touch listener
 * records what it receives. Touches are built from TouchPayload values, either as new events or by
 * reusing one held in the registry's MotionEventTracker. Direction, focus and disposal are checked
 * against the view, its wrapper and the registry maps.
 */
package unnamed

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The xhdpi qualifier sets density 2, so logical coordinates double in the dispatched events.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class PlatformViewsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val registry = PlatformViewsRegistry(context)
    private val bridge = FlutterPlatformBridge(1, registry)
    private val view = View(context)
    private val received = ArrayList<MotionEvent>()

    init {
        view.setOnTouchListener { _, event -> received.add(event) }
        registry.platformViews[1] = PlatformViewHandle(view)
    }

    /**
     * Among the nine coordinate values, x 10, y 20 and touch major 3 come out as 20, 40 and 6,
     * while size 0.5 stays as given. downTime is passed as an Int and eventTime as a Long.
     */
    private fun touch(viewId: Int, motionEventId: Long) = TouchPayload(
        viewId, motionEventId, 1, listOf(listOf(0.0, 1.0, 0.5, 2.0, 2.0, 3.0, 3.0, 10.0, 20.0)),
        listOf(listOf(0, MotionEvent.TOOL_TYPE_FINGER)), 100, 120L, MotionEvent.ACTION_DOWN,
        0, 0, 1f, 1f, 0, 0, 0, 0
    )

    @Test
    fun touchIsBuiltInPhysicalPixelsAndDispatched() {
        bridge.sendTouchEvent(touch(1, 5))
        val event = received.single()
        assertEquals(listOf(MotionEvent.ACTION_DOWN, 1, MotionEvent.TOOL_TYPE_FINGER), listOf(event.action, event.pointerCount, event.getToolType(0)))
        assertEquals(listOf(20f, 40f, 6f, 0.5f, 100L, 120L), listOf(event.x, event.y, event.touchMajor, event.size, event.downTime, event.eventTime))
    }

    @Test
    fun trackedEventIsReusedAtTheNewPosition() {
        // An event tracked under the payload's id is moved to the new position and leaves the
        // tracker. It keeps its own ACTION_MOVE rather than taking the payload's ACTION_DOWN.
        val tracked = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0)
        registry.eventTracker.events[TrackedEventId(7)] = tracked
        bridge.sendTouchEvent(touch(1, 7))
        assertSame(tracked, received.single())
        assertEquals(listOf(MotionEvent.ACTION_MOVE, 20f, 40f), listOf(tracked.action, tracked.x, tracked.y))
        assertTrue(registry.eventTracker.events.isEmpty())
    }

    @Test
    fun unknownIdOrMissingViewLeavesEverythingUntouched() {
        registry.platformViews[2] = PlatformViewHandle(null)
        registry.eventTracker.events[TrackedEventId(7)] = MotionEvent.obtain(0, 0, 0, 0f, 0f, 0)
        // Id 2 has a handle without a view and id 3 has no handle. Neither gets the touch, and the
        // tracked event 7 stays.
        for (id in 2..3) {
            bridge.sendTouchEvent(touch(id, 7))
            bridge.setViewDirection(id, View.LAYOUT_DIRECTION_RTL)
            bridge.clearViewFocus(id)
        }
        assertTrue(received.isEmpty())
        assertEquals(1, registry.eventTracker.events.size)
    }

    @Test
    fun directionAndFocusReachTheView() {
        bridge.setViewDirection(1, View.LAYOUT_DIRECTION_RTL)
        // rawLayoutDirection is the value that was set, not the one resolved from the parent.
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.rawLayoutDirection)
        // Focus that leaves the view goes to the first focusable view of its root.
        val root = FrameLayout(context)
        root.addView(View(context).apply { isFocusableInTouchMode = true })
        root.addView(view.apply { isFocusableInTouchMode = true })
        assertTrue(view.requestFocus())
        // The other view is the root's first focusable child, so clearing focus leaves `view`
        // unfocused.
        bridge.clearViewFocus(1)
        assertFalse(view.isFocused)
    }

    @Test
    fun disposeDetachesAndDropsTheViewAndItsWrapper() {
        var disposed = 0
        registry.platformViews[1] = object : PlatformViewHandle(view) {
            override fun dispose() { disposed++ }
        }
        val wrapper = MutatorView(context)
        wrapper.addView(view)
        wrapper.setOnFocusChangeListener { _, _ -> }
        FrameLayout(context).addView(wrapper)
        registry.viewWrappers[1] = wrapper
        registry.overlayViews[1] = View(context)
        registry.overlayViews[9] = View(context)
        // Disposing id 9 only drops its overlay, as the dispose count of 1 shows. Disposing id 1
        // detaches the view, clears the wrapper's focus listener and parent, and empties all three
        // maps.
        bridge.disposeView(9)
        bridge.disposeView(1)
        assertNull(view.parent)
        assertEquals(1, disposed)
        assertEquals(listOf(0, null, null), listOf(wrapper.childCount, wrapper.onFocusChangeListener, wrapper.parent))
        assertTrue(registry.platformViews.isEmpty() && registry.viewWrappers.isEmpty() && registry.overlayViews.isEmpty())
    }
}
