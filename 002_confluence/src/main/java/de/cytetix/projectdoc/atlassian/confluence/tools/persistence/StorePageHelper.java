package de.cytetix.projectdoc.atlassian.confluence.tools.persistence;

import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to store changes to a page more conveniently.
 */
public class StorePageHelper {
  // ---/ Constants /--------------------------------------------------------
  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(StorePageHelper.class);

  // ---/ Members /----------------------------------------------------------
  /**
   * The page manager to use to update a page.
   */
  private final PageManager pageManager;

  // ---/ Constructors /-----------------------------------------------------

  /**
   * Sole constructor creating a helper for storing changes.
   *
   * @param pageManager the page manager to use to update a page.
   */
  public StorePageHelper(final PageManager pageManager) {
    // Stored as given and never checked here; every update and store call goes through this
    // manager.
    this.pageManager = pageManager;
  }

  // ---/ Methods /----------------------------------------------------------
  /**
   * Updates an existing page without redundancy.
   *
   * @param originalPage the page to modify.
   * @param modification the modification to perform.
   * @throws PageStoreException indicates the failure to modify the page.
   */
  public void updatePageInVersion(final Page originalPage,
      final Modification<Page> modification) throws PageStoreException {
    // The guard skips fetching the id and display title when debug output is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Updating page {}: {}", originalPage.getId(),
          originalPage.getDisplayTitle());
    }

    try {
      // The refresh comes first, as in storePage; the modification is then applied to the page
      // object in place, so the save below writes the changed state and no new version is created.
      pageManager.refreshPage(originalPage);
      modification.modify(originalPage);
      // Saved under the programmatic-save marker so the change counts as a system update rather
      // than a user edit.
      pageManager.saveContentEntity(originalPage, PageConstants.PROGRAMMATIC_SAVE);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Updated page {} successfully: {}", originalPage.getId(),
            originalPage.getDisplayTitle());
      }
    } catch (final Exception e) {
      LOG.error("Cannot update page {}: {}", originalPage.getId(),
          originalPage.getDisplayTitle());
      // Any failure from the modification, the refresh or the save is wrapped, and the original
      // message is kept in the text.
      throw new PageStoreException(
          "Cannot update page " + originalPage.getId() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Stores the given modification in a new page version.
   *
   * @param originalPage the page to modify and save as a new version.
   * @param modification the modification to perform.
   * @throws PageStoreException indicates the failure to update the page.
   */
  public void storePage(final Page originalPage,
      final Modification<Page> modification) throws PageStoreException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Storing page {}: {}", originalPage.getId(),
          originalPage.getDisplayTitle());
    }

    try {
      // The refresh comes first so the new version is built from the current state held by the
      // page manager, not from a possibly stale copy.
      pageManager.refreshPage(originalPage);
      // The page manager applies the modification itself while creating the new version, so the
      // callback runs inside the versioning step.
      pageManager.saveNewVersion(originalPage, modification, PageConstants.PROGRAMMATIC_SAVE);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Stored page {} successfully: {}", originalPage.getId(),
            originalPage.getDisplayTitle());
      }
    } catch (final Exception e) {
      // The reference string is used here instead of id and title, so the log shows the same page
      // reference as the exception message.
      LOG.error("Cannot store page {}.",
          PageUtils.toReferenceString(originalPage));
      throw new PageStoreException("Cannot store page "
          + PageUtils.toReferenceString(originalPage) + ": " + e.getMessage(),
          e);
    }
  }
}
