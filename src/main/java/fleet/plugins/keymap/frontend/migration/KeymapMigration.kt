package fleet.plugins.keymap.frontend.migration

/**
 * Old action ids and the ids of the host's actions that replaced them.
 */
val renamingMappingSummer2024: Map<String, String> = mapOf(
  "copy-to-clipboard" to "copy",
  "paste-from-clipboard" to "paste",
  "cut-to-clipboard" to "cut",
  "find-in-file" to "find",
  "find-action" to "goto-action",
  "show-keymap-pdf" to "help/show-keymap-pdf",
)

// A comment, an "action" entry's value (its removal `-` apart), or any other string, whichever starts
// first, so ids are renamed only in "action" values outside comments.
private val actionValue = Regex(
  """//[^\n]*|/\*.*?\*/|("action"\s*:\s*")(-?)((?:[^"\\]|\\.)*)"|"(?:[^"\\]|\\.)*"""",
  RegexOption.DOT_MATCHES_ALL,
)

/**
 * Renames the action ids of a keymap's text by [mapping], removals (`-id`) too when [migrateRemovals];
 * everything else stays as written.
 */
fun keymapMigration(content: String, migrateRemovals: Boolean, mapping: Map<String, String>): String =
  actionValue.replace(content) { match ->
    val (prefix, minus, id) = match.destructured
    val newId = mapping[id]?.takeIf { prefix.isNotEmpty() && (minus.isEmpty() || migrateRemovals) }
    if (newId == null) match.value else "$prefix$minus$newId\""
  }
