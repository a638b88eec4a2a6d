// Stand-in for the host editor's API, for the keymap plug-in: changes, sagas and the single-thread host loop.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/** Runs [f] as one change: bumps the db version, then runs the after-change hooks (autosave). */
fun <T> changeNow(f: ChangeScope.() -> T): T {
  val result = ChangeScope.f()
  DB.bump()
  DB.afterChange.toList().forEach { it() }
  return result
}

suspend fun <T> change(f: ChangeScope.() -> T): T = changeNow(f)

interface SagaScope : CoroutineScope {
  suspend fun promptForConfirmationDialog(title: String, text: String, yesText: String): Boolean? =
    confirmationPrompt(title, text, yesText)

  companion object {
    /** Set by the window stand-in: shows the prompt and suspends until it is answered. */
    var confirmationPrompt: suspend (String, String, String) -> Boolean? = { _, _, _ -> null }
  }
}

fun CoroutineScope.saga(f: suspend SagaScope.() -> Unit): Job = launch {
  object : SagaScope, CoroutineScope by this {}.f()
}

/** Re-evaluates [f] after each change until it gives a value. */
suspend fun <T : Any> waitForNotNull(f: () -> T?): T = DB.version.mapNotNull { f() }.first()

/** Deleting [owner] deletes [dependent] too. */
fun ChangeScope.cascadeDelete(owner: Entity, dependent: Entity) {
  DB.cascadeLinks.getOrPut(owner.eid) { HashSet() } += dependent.eid
}

/** One thread runs workers, sagas, changes and console commands, so the database needs no locks. */
object HostLoop {
  private val queue = LinkedBlockingQueue<Runnable>()
  val dispatcher: CoroutineDispatcher = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
      queue.add(block)
    }
  }
  private val errors = CoroutineExceptionHandler { _, e -> System.err.println("error: ${e.message ?: e}") }
  var scope: CoroutineScope = newScope()
    private set

  private fun newScope() = CoroutineScope(SupervisorJob() + dispatcher + errors)

  /** Runs queued work until nothing has arrived for [graceMs] (delays and timers land in the queue). */
  fun runUntilIdle(graceMs: Long) {
    while (true) {
      (queue.poll(graceMs, TimeUnit.MILLISECONDS) ?: return).run()
    }
  }

  fun reset() {
    scope.cancel()
    runUntilIdle(0)
    queue.clear()
    scope = newScope()
  }
}
