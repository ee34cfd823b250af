/*
 * Collects link lists, notifying about and announcing each newly seen link and cancelling
 * notifications for links that have gone.
 */
package app.aldebex.senior

import app.aldebex.model.Link
import app.aldebex.senior.circle.LinkRequestNotifier
import kotlinx.coroutines.flow.FlowCollector

internal class LinkRequestWatcher(
  private val container: AppContainer,
) : FlowCollector<List<Link>> {
  /**
   * Stays null until the first list arrives, so links already present then are recorded without
   * any notification.
   */
  private var known: Set<String>? = null

  override suspend fun emit(value: List<Link>) {
    val ids = value.map { it.id }.toSet()
    known?.let { previous ->
      value.filter { it.id !in previous }.forEach { link ->
        LinkRequestNotifier.notify(container.app, link)
        container.announceLinkRequest(link)
      }
      (previous - ids).forEach { LinkRequestNotifier.cancel(container.app, it) }
    }
    known = ids
  }
}
