// Stand-in for the host editor's API, for the keymap plug-in: notification categories and notifications.
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.plugins.ContributionScope

data class NotificationCategory(val id: String, val name: String)

enum class NotificationSeverity { WARNING }

fun ContributionScope.notificationCategory(category: NotificationCategory) {
  contributions += category
}

data class NotificationEntity(override val eid: EID) : Entity {
  companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
    val categoryAttr = requiredTransient<NotificationCategory>("category")
    val titleAttr = requiredTransient<String>("title")
    val messageAttr = requiredTransient<String>("message")
    val severityAttr = requiredTransient<NotificationSeverity>("severity")
  }

  val category by categoryAttr
  val title by titleAttr
  val message by messageAttr
  val severity by severityAttr
}

fun ChangeScope.createNotification(category: NotificationCategory, title: String, message: String, severity: NotificationSeverity) =
  NotificationEntity.new {
    it[NotificationEntity.categoryAttr] = category
    it[NotificationEntity.titleAttr] = title
    it[NotificationEntity.messageAttr] = message
    it[NotificationEntity.severityAttr] = severity
  }

/** The console's `notifications`: every notification, oldest first. */
fun printNotifications() {
  val all = NotificationEntity.all()
  if (all.isEmpty()) println("no notifications")
  all.forEach { println("[${it.severity}] ${it.category.name}: ${it.title}: ${it.message}") }
}
