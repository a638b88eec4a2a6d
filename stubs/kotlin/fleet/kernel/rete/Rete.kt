// Stand-in for the host editor's API, for the keymap plug-in: queries, re-evaluated after every change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityGoneException
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/** A function of the db giving its current matches. */
class Query<T>(val matches: () -> List<T>)

class Match<T>(val value: T)

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }

fun <T : Any> queryNotNull(f: () -> T?): Query<T> = Query { listOfNotNull(f()) }

fun <T> queryOf(value: T): Query<T> = Query { listOf(value) }

fun <E : Entity> each(type: EntityType<E>): Query<E> = Query { type.all() }

fun <T> Query<T>.filter(p: (T) -> Boolean): Query<T> = Query { matches().filter(p) }

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { matches().map(f) }

/** The matches at each version, when they differ; a read of a deleted entity skips that version. */
private fun <T> Query<T>.states(): Flow<List<T>> = DB.version.mapNotNull {
  try {
    matches()
  }
  catch (_: EntityGoneException) {
    null
  }
}.distinctUntilChanged()

suspend fun <T> Query<T>.collect(f: suspend (T) -> Unit) = states().collect { it.forEach { v -> f(v) } }

fun <T> Query<T>.asValuesFlow(): Flow<T> = flow { states().collect { it.forEach { v -> emit(v) } } }

/** Each element once, when it starts to match. */
fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = flow {
  var previous = emptySet<T>()
  states().collect { current ->
    current.filter { it !in previous }.forEach { emit(Match(it)) }
    previous = current.toSet()
  }
}

/** A coroutine per element, cancelled when the element stops matching. */
suspend fun <T> Query<T>.launchOnEach(f: suspend CoroutineScope.(T) -> Unit) = coroutineScope {
  val jobs = HashMap<T, Job>()
  states().collect { current ->
    val now = current.toSet()
    (jobs.keys - now).forEach { jobs.remove(it)!!.cancel() }
    (now - jobs.keys).forEach { v -> jobs[v] = launch { f(v) } }
  }
}
