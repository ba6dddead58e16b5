package unnamed

import android.view.MotionEvent
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A short tour of a few roles; run it with `mvn -q test -Dtest=UsageExample`. */
@RunWith(RobolectricTestRunner::class)
class UsageExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()

        // Platform views: a touch from the engine, in logical pixels, reaches the view.
        val registry = PlatformViewsRegistry(context)
        val view = View(context)
        view.setOnTouchListener { _, event -> println("view got action ${event.action} at (${event.x}, ${event.y})"); true }
        registry.platformViews[1] = PlatformViewHandle(view)
        FlutterPlatformBridge(1, registry).sendTouchEvent(TouchPayload(
            1, 1, 1, listOf(listOf(0.0, 1.0, 0.5, 2.0, 2.0, 3.0, 3.0, 10.0, 20.0)), listOf(listOf(0, MotionEvent.TOOL_TYPE_FINGER)),
            0, 0, MotionEvent.ACTION_DOWN, 0, 0, 1f, 1f, 0, 0, 0, 0))

        // Localized strings, in the context's language and in Persian.
        val strings = FlutterPlatformBridge(1, LocalizationHelper(context))
        println("greeting: " + strings.getLocalizedString("greeting", null) + " / " + strings.getLocalizedString("greeting", "fa"))

        // Component discovery from the manifest's meta-data.
        println("registrars: " + FlutterPlatformBridge(context, ContextOptions()).getComponentRegistrars().map { it.name })
    }
}
