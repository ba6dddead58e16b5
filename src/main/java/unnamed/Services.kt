package unnamed

import android.content.Context
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.FlowCollector

class ContextSource(val value: Context)

/** Wall clock time in milliseconds. */
class WallTimeSource(val kind: Int) {
    fun getTime(): Long = System.currentTimeMillis()
}

/** Time since boot in milliseconds, never going back. */
class MonotonicTimeSource(val kind: Int) {
    fun getTime(): Long = SystemClock.elapsedRealtime()
}

class TransportContext(
    val context: Context,
    val wallTime: WallTimeSource,
    val monotonicTime: MonotonicTimeSource,
    val kind: Int,
    val flag: Boolean
)

class ResultCompleter

class ChainedFuture {
    var completer: ResultCompleter? = null
}

object Checks {
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}

/** Passes each value on to `collector`. */
class ForwardingCollector(val collector: ValueCollector, val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value)
}

typealias SettableResult = CompletableFuture<Any?>

/** Holds a task's result: for kind 12, a result still to be set. */
class TaskHolder(kind: Int) {
    val value: Any? = if (kind == 12) SettableResult() else null
}

class LocalizationHelper(val context: Context) {
    companion object {
        /** "fa", "en-US" and "en_US" alike. */
        fun localeFromString(value: String): Locale = Locale.forLanguageTag(value.replace('_', '-'))
    }
}

class RegistrarEntry(val kind: Int, val name: String)
