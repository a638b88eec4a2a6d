// Stand-in for the host editor's API, for the keymap plug-in: the schema kind annotation.
package fleet.schema.protocol

import kotlin.reflect.KClass
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo

interface ConfigSchemaKind

/** Marks a schema element (or a class) with the kind whose completion and daemons apply to its values. */
@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class ConfigSchema(val kind: KClass<out ConfigSchemaKind>)
