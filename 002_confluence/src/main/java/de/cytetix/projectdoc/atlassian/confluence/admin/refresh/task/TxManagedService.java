/*
 * Wraps Confluence page and space lookups and an Active Objects readiness check so that each call
 * runs in its own transaction through TransactionTemplate. getPageNoTx and waitForAoInitNoTx call
 * through directly without opening a transaction. waitForAoInit runs the no-transaction check
 * inside a transaction. The readiness check waits up to 60 seconds for Active Objects to
 * initialize, then requires the projectdoc document table, and reports every failure as an
 * IllegalStateException.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.persistence.AoProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ConfluencePageAccessor;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

public class TxManagedService implements ConfluencePageAccessor {
  private final TransactionTemplate transactionTemplate;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final ActiveObjects ao;

  public TxManagedService(final TransactionTemplate transactionTemplate,
      final SpaceManager spaceManager, final PageManager pageManager,
      ActiveObjects ao) {
    this.transactionTemplate = transactionTemplate;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.ao = ao;
  }

  @Override
  public Page getPage(final long pageId) {
    // Each lookup opens a separate transaction, so two consecutive calls do not share one.
    return transactionTemplate.execute(() -> pageManager.getPage(pageId));
  }

  @Override
  @Nullable
  public Page getPage(final String spaceKey, final String pageTitle) {
    // Returns null when the space holds no page with that title, as the Nullable annotation
    // declares.
    return transactionTemplate.execute(() -> pageManager.getPage(spaceKey, pageTitle));
  }

  /**
   * Calls the page manager directly, so it relies on whatever transaction the caller already has
   * open.
   */
  public Page getPageNoTx(final long pageId) {
    return pageManager.getPage(pageId);
  }

  /**
   * Only space keys with the given status are returned, as the space manager filters them.
   */
  public Collection<String> getAllSpaceKeys(final SpaceStatus spaceStatus) {
    return transactionTemplate
        .execute(() -> spaceManager.getAllSpaceKeys(spaceStatus));
  }

  public Iterable<Page> getTopLevelPages(final Space space) {
    return transactionTemplate.execute(() -> pageManager.getTopLevelPages(space));
  }

  public Space getSpace(final String spaceKey) {
    return transactionTemplate.execute(() -> spaceManager.getSpace(spaceKey));
  }

  public void waitForAoInit() throws IllegalStateException {
    // The template needs a return value, so the callback returns null after the check; an
    // IllegalStateException from the check is thrown from inside the template call.
    transactionTemplate.execute(() -> {
      waitForAoInitNoTx();
      return null;
    });
  }

  public void waitForAoInitNoTx() {
    // Bounds the wait for Active Objects initialization at 60 seconds; the same values appear in
    // the interruption and timeout messages.
    final int units = 60;
    final TimeUnit unit = TimeUnit.SECONDS;
    try {
      ActiveObjectsModuleMetaData activeObjectsModuleMetaData = ao.moduleMetaData();
      activeObjectsModuleMetaData.awaitInitialization(units, unit);

      // Completed initialization alone is not enough; callers reading page IDs also need the
      // projectdoc document table to exist.
      if (!activeObjectsModuleMetaData.isTablePresent(AoProjectdocDocument.class)) {
        throw new IllegalStateException(
            "Cannot read page IDs from projectdoc 5 document table. AO system is initialized, but table for projectdoc documents is missing.");
      }
    } catch (ExecutionException e) {
      // Each checked failure from awaitInitialization is rethrown as an IllegalStateException that
      // keeps the original exception as its cause.
      throw new IllegalStateException(
          "Cannot read page IDs from projectdoc 5 document table. Issues accessing AO while checking its initialization status.",
          e);
    } catch (InterruptedException e) {
      throw new IllegalStateException(
          "Cannot read page IDs from projectdoc 5 document table. AO seem is not initialized while waiting " + units
              + " " + unit + ", being interrupted.",
          e);
    } catch (TimeoutException e) {
      throw new IllegalStateException(
          "Cannot read page IDs from projectdoc 5 document table. AO seem is not initialized after waiting " + units
              + " " + unit + ".",
          e);
    }
  }
}
