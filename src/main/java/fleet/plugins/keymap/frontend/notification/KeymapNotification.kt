/*
 * Posts keymap notifications, each under the one "keymap" category with the severity its type
 * carries; as a ChangeScope extension it needs a ChangeScope receiver.
 */
package fleet.plugins.keymap.frontend.notification

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.notifications.NotificationCategory
import fleet.frontend.notifications.NotificationSeverity
import fleet.frontend.notifications.createNotification

val keymapCategory: NotificationCategory = NotificationCategory("keymap", "Keymap")

enum class KeymapNotificationType(val severity: NotificationSeverity) {
  WARNING(NotificationSeverity.WARNING),
}

fun ChangeScope.createKeymapNotification(title: String, message: String, type: KeymapNotificationType) {
  createNotification(keymapCategory, title, message, type.severity)
}
