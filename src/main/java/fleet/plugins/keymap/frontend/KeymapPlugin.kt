/*
 * Registers the keymap plugin's contributions: the dialog, the tab, the workers and the actions, a
 * schema descriptor for keymap files, and completion and daemon providers for the entry, binding
 * and action kinds. A file gets the keymap descriptor when its path ends with keymap/user.json or
 * when any of its documents carries a KeymapMarker. A worker watches each visible JSON document.
 * After 500 ms without syntax changes it rebuilds the symbol tree and adds or removes the marker.
 * The marker written by the worker therefore decides which descriptor those files get.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentFileEntity
import fleet.common.document.getMediaType
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.ownerViewEntity
import fleet.frontend.lang.getSyntaxes
import fleet.frontend.lang.symbolTree
import fleet.frontend.lang.symbols.nodeToAspect
import fleet.frontend.layout.isVisible
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.queryNotNull
import fleet.plugins.keymap.frontend.dialog.changeDialogExt
import fleet.plugins.keymap.frontend.dialog.registerAddShortcut
import fleet.schema.common.api.internal.DescriptorHolder
import fleet.schema.common.api.internal.descriptorByFile
import fleet.schema.frontend.api.schemaCompletion
import fleet.schema.frontend.api.schemaDaemon
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.job

/**
 * True when any document for this file address has a KeymapMarker. A file with no documents yields
 * false.
 */
private fun wasMarkedAsKeymap(fileAddress: FileAddress): Boolean {
  return entities(DocumentFileEntity.fileAddressAttr, fileAddress).mapNotNull {
    it.document
  }.any {
    entity(KeymapMarker.documentAttr, it) != null
  }
}

private val JsonMediaType: MediaType = MediaType("text", "json")

class KeymapPlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = KeymapPlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    changeDialogExt()
    keymapTabExt(pluginScope)
    keymapWorkers()
    registerAddShortcut()
    registerKeymapTabActionIds()
    gotoKeymap()
    descriptorByFile {
      // Matches the fixed user keymap location or any document the worker has flagged. Every other
      // file gets null, meaning no descriptor from this provider.
      if (it.path.endsWith(arrayOf("keymap", "user.json")) || wasMarkedAsKeymap(it)) {
        DescriptorHolder(keymapDescriptor)
      }
      else {
        null
      }
    }

    schemaCompletion(KeymapEntryKind) { KeymapEntryCompletionProvider }
    schemaCompletion(BindingKind) { KeyCompletionProvider }
    schemaCompletion(ActionKind) { ActionCompletionProvider }

    schemaDaemon(ActionKind) { ActionDaemonProvider }
    schemaDaemon(BindingKind) { BindingDaemonProvider }

    worker {
      val documents = each(EditorLayoutEntity)
        .filter {
          // A layout with no owner view counts as not visible and is dropped.
          it.ownerViewEntity()?.isVisible() ?: false
        }.map { it.document }.filter { it.mediaType == JsonMediaType }

      documents.launchOnEach { document ->
        queryNotNull {
          document.getSyntaxes()
        }.asValuesFlow().debounce(500.milliseconds).collectLatest { syntaxContainers ->
          val astContainers = syntaxContainers.map { it.getDataAsync(currentCoroutineContext().job) }.awaitAll()
          val tree = symbolTree(astContainers.map { it.root() }, document.nodeToAspect())
          // Example: {"keymap": [...]} gives a first root whose only child is named "keymap" with
          // its quotes kept, so the result is true. A second top-level key, or an empty tree,
          // gives false.
          val isKeymap = tree.children.getOrNull(0)?.let { root ->
            val mapNode = root.children.singleOrNull()
            mapNode != null && mapNode.name == "\"keymap\""
          } ?: false
          // Keep the keymap marker in sync with whether the document has a single top-level "keymap" key:
          // a new keymap gets one, only a document that stopped being a keymap loses it
          change {
            val marker = entity(KeymapMarker.documentAttr, document)
            if (isKeymap && marker == null) {
              KeymapMarker.new {
                it[KeymapMarker.documentAttr] = document
              }
            } else if (!isKeymap && marker != null) {
              marker.delete()
            }
          }
        }
      }
    }
  }
}
