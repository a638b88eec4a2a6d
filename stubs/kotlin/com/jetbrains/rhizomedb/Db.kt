// Stand-in for the host editor's API, for the keymap plug-in: the in-memory entity database.
package com.jetbrains.rhizomedb

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class RefFlags { UNIQUE, CASCADE_DELETE_BY }

enum class Indexing { INDEXED }

class Attribute<E : Entity, T>(val name: String, val cascadeDeleteBy: Boolean = false) : ReadOnlyProperty<E, T> {
  override fun getValue(thisRef: E, property: KProperty<*>): T = thisRef[this]
  override fun toString() = name
}

class EntityGoneException(eid: EID) : IllegalStateException("entity $eid is not in the database")

open class EntityType<E : Entity>(val kclass: KClass<E>, internal val ctor: (EID) -> E) {
  /**
   * The serializer and indexing arguments are ignored in this stub, so values are never serialized
   * and a lookup on this attribute scans every row, whereas rhizomedb uses the serializer to
   * encode the value and indexes an attribute marked INDEXED.
   */
  fun <T> requiredValue(name: String, serializer: KSerializer<T>, vararg indexing: Indexing): Attribute<E, T> = Attribute(name)
  fun <T> requiredTransient(name: String): Attribute<E, T> = Attribute(name)
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Attribute<E, T> =
    Attribute(name, RefFlags.CASCADE_DELETE_BY in flags)

  fun all(): List<E> = DB.rows.filterValues { it.type === this }.keys.map(ctor)
  fun singleOrNull(): E? = all().singleOrNull()
  override fun toString(): String = kclass.simpleName ?: "entity"
}

/** The one store: rows by eid, a version bumped by every change, hooks run after a change. */
object DB {
  internal class Row(val type: EntityType<*>, val values: HashMap<Attribute<*, *>, Any?> = HashMap())

  internal val rows = LinkedHashMap<EID, Row>()
  internal val cascadeLinks = HashMap<EID, MutableSet<EID>>()
  private val registered = HashSet<EntityType<*>>()
  private var nextEid = 1
  val version = MutableStateFlow(0L)
  val afterChange = mutableListOf<() -> Unit>()

  fun register(types: Collection<EntityType<*>>) {
    registered += types
  }

  fun bump() {
    version.value++
  }

  fun reset() {
    rows.clear(); cascadeLinks.clear(); registered.clear(); afterChange.clear(); nextEid = 1; bump()
  }

  internal fun <E : Entity> create(type: EntityType<E>): E {
    check(type in registered) { "entity type $type is not registered" }
    val eid = nextEid++
    rows[eid] = Row(type)
    return type.ctor(eid)
  }

  internal fun row(e: Entity): Row = rows[e.eid] ?: throw EntityGoneException(e.eid)

  internal fun delete(eid: EID) {
    rows.remove(eid) ?: return
    val dependents = rows.filterValues { row ->
      row.values.any { (attr, v) -> attr.cascadeDeleteBy && (v as? Entity)?.eid == eid }
    }.keys + cascadeLinks.remove(eid).orEmpty()
    dependents.forEach(::delete)
  }

  internal fun <E : Entity> find(attr: Attribute<E, *>, value: Any?): List<E> =
    rows.filter { (_, row) -> attr in row.values && row.values[attr] == value }.map { (eid, row) ->
      @Suppress("UNCHECKED_CAST")
      (row.type.ctor(eid) as E)
    }
}

/** The receiver of `change {}`: the only place entities are created, written and deleted. */
open class ChangeScope {
  @JvmName("newOf")
  fun <E : Entity> EntityType<E>.new(init: ChangeScope.(E) -> Unit = {}): E = new(this, init)
  fun <E : Entity> new(type: EntityType<E>, init: ChangeScope.(E) -> Unit = {}): E = DB.create(type).also { init(it) }
  @JvmName("setOn")
  operator fun <T> Entity.set(attr: Attribute<*, T>, value: T) {
    DB.row(this).values[attr] = value
  }
  fun <T> set(entity: Entity, attr: Attribute<*, T>, value: T) = entity.set(attr, value)
  @JvmName("deleteOn")
  fun Entity.delete() = DB.delete(eid)
  fun delete(entity: Entity) = DB.delete(entity.eid)

  companion object : ChangeScope()
}

@Suppress("UNCHECKED_CAST")
operator fun <T> Entity.get(attr: Attribute<*, T>): T {
  val values = DB.row(this).values
  if (attr !in values) throw NoSuchElementException("$attr is not set on $this")
  return values[attr] as T
}

fun Entity.delete() = DB.delete(eid)

fun Entity.exists(): Boolean = eid in DB.rows

fun <E : Entity, T> entities(attr: Attribute<E, T>, value: T): List<E> = DB.find(attr, value)

fun <E : Entity, T> entity(attr: Attribute<E, T>, value: T): E? = DB.find(attr, value).firstOrNull()

fun <E : Entity, T> entityOnNonUniqueAttribute(attr: Attribute<E, T>, value: T): E? = entity(attr, value)
