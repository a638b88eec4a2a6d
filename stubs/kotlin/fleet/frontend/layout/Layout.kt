// Stand-in for the host editor's API, for the keymap plug-in: the window, its tabs and dialogs, and drawing it.
package fleet.frontend.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.exists
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.frontend.DialogRendererContribution
import fleet.frontend.actions.actions
import fleet.frontend.actions.windowEntity
import fleet.frontend.dialogRenderer
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.navigation.ViewTypeBuilder
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.ui.layout.closeDialogAction
import fleet.kernel.SagaScope
import fleet.kernel.cascadeDelete
import fleet.kernel.change
import fleet.kernel.changeNow
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import fleet.kernel.waitForNotNull
import noria.NoriaContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.scope
import noria.ui.modalLayer

data class WindowEntity(override val eid: EID) : Entity {
  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity)
}

fun ChangeScope.createHostWindow(): WindowEntity = WindowEntity.new()

fun lastFocusedWindow(): WindowEntity = WindowEntity.all().lastOrNull() ?: throw IllegalStateException("no window is open")

enum class ToolPosition { MainPanel }

data class ShowOpts(val preview: Boolean, val setActiveEditor: Boolean, val requestFocus: Boolean, val windowEntity: WindowEntity)

/** A tab of a window: a view's entity (its view type's id in [type]) or an editor (type "editor"). */
data class LayoutEntity(override val eid: EID) : Entity {
  companion object : EntityType<LayoutEntity>(LayoutEntity::class, ::LayoutEntity) {
    val windowAttr = requiredRef<WindowEntity>("window", RefFlags.CASCADE_DELETE_BY)
    val contentAttr = requiredRef<Entity>("content", RefFlags.CASCADE_DELETE_BY)
    val typeAttr = requiredTransient<String>("type")
    val shownAttr = requiredTransient<Long>("shown")
  }

  val window by windowAttr
  val content by contentAttr
  val type by typeAttr
}

private var shown = 0L

private fun tabs(w: WindowEntity) = LayoutEntity.all().filter { it.window == w }
private fun activeTab(w: WindowEntity) = tabs(w).maxByOrNull { it[LayoutEntity.shownAttr] }

/** The active tab of its window. */
fun LayoutEntity.isVisible(): Boolean = exists() && activeTab(window) == this

/** Shows the tab of [content] in [w] (opening it if needed) as the active one. */
fun ChangeScope.showTab(w: WindowEntity, type: String, content: Entity): LayoutEntity =
  (tabs(w).find { it.content.eid == content.eid } ?: LayoutEntity.new {
    it[LayoutEntity.windowAttr] = w
    it[LayoutEntity.contentAttr] = content
    it[LayoutEntity.typeAttr] = type
  }).also { it[LayoutEntity.shownAttr] = ++shown }

enum class CloseOn { CANCEL, CLICK_OUTSIDE }
enum class ConfirmDialogCommand { CLOSE, KEEP }
class DialogOptions
data class DialogKey<T : Entity>(val id: String)

data class DialogEntity<T : Entity>(override val eid: EID) : Entity {
  companion object : EntityType<DialogEntity<*>>(DialogEntity::class, { DialogEntity<Entity>(it) }) {
    val windowAttr = requiredRef<WindowEntity>("window", RefFlags.CASCADE_DELETE_BY)
    val keyAttr = requiredTransient<String>("key")
    val userEntityAttr = requiredRef<Entity>("userEntity", RefFlags.CASCADE_DELETE_BY)
    val closeOnAttr = requiredTransient<Set<CloseOn>>("closeOn")
    val onConfirmAttr = requiredTransient<() -> ConfirmDialogCommand>("onConfirm")
  }

  @Suppress("UNCHECKED_CAST")
  val userEntity: T get() = this[userEntityAttr] as T
  val window by windowAttr
}

class WindowLayout(val scope: ChangeScope, val window: WindowEntity)

fun ChangeScope.layout(window: WindowEntity) = WindowLayout(this, window)

/** Opens a dialog over [WindowLayout.window] showing [entity]; closing the dialog deletes [entity], and deleting [entity] closes it. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> WindowLayout.showDialog(
  key: DialogKey<T>, entity: T, closeOn: Set<CloseOn>, focusPolicy: DialogFocusPolicy, onConfirm: () -> ConfirmDialogCommand,
): DialogEntity<T> = with(scope) {
  DialogEntity.new {
    it[DialogEntity.windowAttr] = window
    it[DialogEntity.keyAttr] = key.id
    it[DialogEntity.userEntityAttr] = entity
    it[DialogEntity.closeOnAttr] = closeOn
    it[DialogEntity.onConfirmAttr] = onConfirm
    cascadeDelete(it, entity)
  } as DialogEntity<T>
}

private fun topDialog(w: WindowEntity) = DialogEntity.all().lastOrNull { it.window == w }

/** Draws the tab strip, the active tab (a view by its Open renderer, an editor as path and text), then each dialog over it. */
@Suppress("UNCHECKED_CAST")
fun renderWindow(ctx: NoriaContext): Unit = with(ctx) {
  val w = WindowEntity.all().lastOrNull() ?: return
  val views = Host.contributions.filterIsInstance<ViewTypeBuilder<Entity, *>>().associateBy { it.typeId.id }
  val active = activeTab(w)
  fun title(t: LayoutEntity) = (t.content as? EditorLayoutEntity)?.document?.fileAddress?.path?.segments?.lastOrNull()
    ?: views[t.type]?.displayName ?: t.type
  Row {
    UiText("Tabs:")
    tabs(w).forEach { t -> Button((if (t == active) "*" else "") + title(t)) { changeNow { showTab(w, t.type, t.content) } } }
  }
  if (active != null) scope(active.eid) {
    val editor = active.content as? EditorLayoutEntity
    if (editor != null) {
      UiText(editor.document.fileAddress?.path?.toString() ?: "(local document)")
      editor.document.text.toString().lines().forEachIndexed { i, l -> UiText("%3d| %s".format(i + 1, l)) }
    }
    else views[active.type]?.open?.invoke(this, active.content) ?: UiText("(no view type ${active.type})")
  }
  val renderers = Host.contributions.filterIsInstance<DialogRendererContribution<Entity>>()
  DialogEntity.all().filter { it.window == w }.forEach { d ->
    val close = { changeNow { d.delete() } }
    modalLayer(close.takeIf { CloseOn.CLICK_OUTSIDE in d[DialogEntity.closeOnAttr] }) {
      // The host closes such a dialog on Cancel before its content sees the key (see Screen.press)
      if (CloseOn.CANCEL in d[DialogEntity.closeOnAttr]) node.props["close"] = close
      scope(d.eid) {
        renderers.find { it.key.id == d[DialogEntity.keyAttr] }?.content?.invoke(this, d as DialogEntity<Entity>)
          ?: UiText("(no renderer for dialog ${d[DialogEntity.keyAttr]})")
      }
    }
  }
}

/** The user entity of the saga scope's confirmation prompt: title, text, yes text, and where the answer goes. */
data class PromptEntity(override val eid: EID) : Entity {
  companion object : EntityType<PromptEntity>(PromptEntity::class, ::PromptEntity) {
    val textsAttr = requiredTransient<List<String>>("texts")
    val answerAttr = requiredTransient<(Boolean) -> Unit>("answer")
  }
}

private val promptKey = DialogKey<PromptEntity>("confirmation")

/** true or false from the buttons (ConfirmDialog counts as yes), null when the dialog is closed otherwise. */
private suspend fun prompt(title: String, text: String, yesText: String): Boolean? {
  var answer: Boolean? = null
  val dialog = change {
    val p = PromptEntity.new {
      it[PromptEntity.textsAttr] = listOf(title, text, yesText)
      it[PromptEntity.answerAttr] = { a -> answer = a }
    }
    layout(lastFocusedWindow()).showDialog(promptKey, p, setOf(CloseOn.CANCEL), DialogFocusPolicy.MODAL) {
      answer = true
      ConfirmDialogCommand.CLOSE
    }
  }
  waitForNotNull { if (dialog.exists()) null else Unit }
  return answer
}

private fun answer(d: DialogEntity<PromptEntity>, yes: Boolean) = changeNow {
  d.userEntity[PromptEntity.answerAttr](yes)
  d.delete()
}

/** The host's dialog actions (close, confirm), the prompt's renderer, and the saga scope's prompt hook. */
fun registerLayoutActions(scope: ContributionScope) {
  scope.actions {
    action(closeDialogAction, "Close Dialog") {
      perform { topDialog(it.windowEntity)?.let { d -> changeNow { d.delete() } } }
    }
    action(ActionId("dialog/confirm"), "Confirm Dialog") {
      shortcut(CommonTrigger.ConfirmDialog)
      perform {
        val d = topDialog(it.windowEntity)
        if (d != null && d[DialogEntity.onConfirmAttr]() == ConfirmDialogCommand.CLOSE) change { d.delete() }
      }
    }
  }
  scope.dialogRenderer(promptKey, { DialogOptions() }) { d ->
    val (title, text, yesText) = d.userEntity[PromptEntity.textsAttr]
    Column {
      UiText(title)
      UiText(text)
      Row {
        Button(yesText) { answer(d, true) }
        Button("Cancel") { answer(d, false) }
      }
    }
  }
  SagaScope.confirmationPrompt = ::prompt
}

fun hostEntityTypes(): List<EntityType<*>> =
  listOf(WindowEntity, LayoutEntity, DialogEntity, PromptEntity, EditorLayoutEntity, NotificationEntity)
