// Stand-in for the host editor's API, for the keymap plug-in: the provider of a plug-in's entity types.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}
