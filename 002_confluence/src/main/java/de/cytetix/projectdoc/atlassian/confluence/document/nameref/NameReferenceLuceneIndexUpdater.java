/*
 * After a page has been indexed, publishes a PageIndexFinishedEvent for it so name references can
 * be updated from the indexed version. The same two guards apply as elsewhere: the name-reference
 * module must be active, and the page's space must not be in removal. Unlike the other updater, it
 * always publishes on the event bus and never checks the async mode setting.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventPublisher;

import de.cytetix.projectdoc.atlassian.confluence.admin.config.ProjectdocConfigurationService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.HierarchyTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates name references based on the indexed version of a page.
 */
public class NameReferenceLuceneIndexUpdater {

  private static final Logger LOG = LoggerFactory
      .getLogger(NameReferenceLuceneIndexUpdater.class);

  private final EventPublisher eventPublisher;

  private final ProjectdocConfigurationService configurationService;

  public NameReferenceLuceneIndexUpdater(final EventPublisher eventPublisher,
      final ProjectdocConfigurationService configurationService) {
    this.eventPublisher = eventPublisher;
    this.configurationService = configurationService;
  }

  public void update(final Page page) {
    if (!configurationService.isNameRefsModuleActivated()) {
      if (ProjectdocLoggingComponents.EVENTING_NAMEREFS_LOG.isDebugEnabled()) {
        ProjectdocLoggingComponents.EVENTING_NAMEREFS_LOG.debug(
            "Called but execution prevented at:\n{}", LoggingUtils.getCytetixStackTrace());
      }
      return;
    }

    // The page must not be null, since its space key is read here.
    final String spaceKey = page.getSpaceKey();
    if (HierarchyTracker.isRemovalSpaceKey(spaceKey)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Skipping Name Reference processing for space {} "
            + "being deleted.", spaceKey);
      }
      return;
    }

    // The event carries this updater as its source and the indexed page.
    final PageIndexFinishedEvent event = PageIndexFinishedEvent.EventBuilder
        .a(this, page).build();
    eventPublisher.publish(event);
  }

}
