/*
 * Tracks unread family messages, notifying about and announcing each newly unread one and
 * cancelling notifications for messages that are no longer unread.
 */
package app.aldebex.senior

import app.aldebex.senior.family.FamilyMessageItem
import app.aldebex.senior.family.MessageNotifier
import kotlinx.coroutines.flow.FlowCollector

internal class MessageWatcher(
  private val container: AppContainer,
) : FlowCollector<List<FamilyMessageItem>> {
  /**
   * Stays null until the first list arrives, so messages already unread then are recorded as known
   * without any notification.
   */
  private var known: Set<String>? = null

  override suspend fun emit(value: List<FamilyMessageItem>) {
    val unread = value.filter { !it.read }
    val ids = unread.map { it.message.id }.toSet()
    known?.let { previous ->
      unread.filter { it.message.id !in previous }.forEach { item ->
        MessageNotifier.notify(container.app, item.message)
        container.announceMessage(item.message)
      }
      (previous - ids).forEach { MessageNotifier.cancel(container.app, it) }
    }
    known = ids
  }
}
