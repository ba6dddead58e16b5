/*
 * Exercises FlutterPlatformBridge under Robolectric, building one bridge per test over a different
 * target and checking a single behavior through it. Targets include a context with options, a
 * localization helper, a context source, a chained future, a flow and a task holder. Each test
 * reads results back through the bridge or its target, so no test depends on another's state.
 */
package unnamed

import android.content.ComponentName
import com.google.mlkit.common.internal.MlKitComponentDiscoveryService
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun discoveryListsTheManifestsRegistrars() {
        val bridge = FlutterPlatformBridge(context, ContextOptions())
        assertEquals(setOf("unnamed.BarcodeRegistrar", "unnamed.TextRegistrar"), bridge.getComponentRegistrars().map { it.name }.toSet())
        // Removing the discovery service from the shadow package manager makes the same bridge
        // return an empty list rather than failing.
        shadowOf(context.packageManager).removeService(ComponentName(context, MlKitComponentDiscoveryService::class.java))
        assertTrue(bridge.getComponentRegistrars().isEmpty())
    }

    @Test
    fun localizedStringFollowsTheGivenLanguage() {
        val bridge = FlutterPlatformBridge(1, LocalizationHelper(context))
        // A null language falls back to the context's default strings; "fa", "fa-IR" and "fa_IR"
        // all resolve to the Persian resource, so both separators are accepted.
        assertEquals(listOf("Hello", "سلام", "سلام", "سلام"),
            listOf(null, "fa", "fa-IR", "fa_IR").map { bridge.getLocalizedString("greeting", it) })
        // A key with no resource yields null instead of throwing.
        assertNull(bridge.getLocalizedString("missing", "fa"))
    }

    @Test
    fun transportContextIsBuiltOverTheSourcesContext() {
        val transport = FlutterPlatformBridge(1, ContextSource(context)).get() as TransportContext
        assertSame(context, transport.context)
    }

    @Test
    fun completerAttachesOnlyOnce() {
        val future = ChainedFuture()
        val bridge = FlutterPlatformBridge(1, future)
        val completer = ResultCompleter()
        // The returned description wraps the future's own toString inside FutureChain[...].
        assertEquals("FutureChain[$future]", bridge.attachCompleter(completer))
        assertSame(completer, future.completer)
        // A second attach on the same future throws, so a completer can be set only once.
        val error = assertThrows(IllegalStateException::class.java) { bridge.attachCompleter(ResultCompleter()) }
        assertEquals("The result can only set once!", error.message)
    }

    @Test
    fun collectForwardsEveryValueInOrder() {
        val values = ArrayList<Any?>()
        // runBlocking waits for the whole flow, and the null element is forwarded rather than
        // dropped.
        runBlocking { FlutterPlatformBridge(1, flowOf(1, null, "three")).collect { values.add(it) } }
        assertEquals(listOf(1, null, "three"), values)
    }

    @Test
    fun resetCompletesTheTaskWithNull() {
        val bridge = FlutterPlatformBridge(6)
        bridge.reset()
        // After reset, the target's TaskHolder holds a SettableResult that is already done with a
        // null value.
        val result = (bridge.target as TaskHolder).value as SettableResult
        assertTrue(result.isDone)
        assertNull(result.get())
    }
}
