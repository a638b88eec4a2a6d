// Stand-in for the host editor's API, for the keymap plug-in: plug-ins, their contributions and scope.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.kernel.SagaScope
import fleet.kernel.change
import fleet.kernel.saga as launchSaga
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

/** Collects what a plug-in's `load` registers; each registration is a plain object read by type. */
class ContributionScope {
  val contributions = mutableListOf<Any>()
}

class WorkerContribution(val body: suspend CoroutineScope.() -> Unit)

fun ContributionScope.worker(body: suspend CoroutineScope.() -> Unit) {
  contributions += WorkerContribution(body)
}

interface PluginScope : CoroutineScope {
  fun saga(f: suspend SagaScope.() -> Unit): Job = launchSaga(f)
  fun changeAsync(f: ChangeScope.() -> Unit): Job = launch { change(f) }
}

/** What the host has loaded: every contribution, and the entity types it registered. */
object Host {
  val contributions = mutableListOf<Any>()

  fun registerEntityTypes(types: List<EntityType<*>>) = DB.register(types)

  /** Registers the providers a plug-in lists in its resource file (object instances by reflection). */
  fun registerProviders(loader: ClassLoader) {
    loader.getResources("META-INF/services/${EntityTypeProvider::class.java.name}").toList().forEach { url ->
      url.readText().lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { name ->
        val provider = Class.forName(name, true, loader).getField("INSTANCE").get(null) as EntityTypeProvider
        registerEntityTypes(provider.entityTypes)
      }
    }
  }
}
