package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes Confluence pages including the processing in the document store.
 */
public class RefreshPageTwoWaysPhaseExecution
    extends AbstractRefreshPagePhaseExecution
{
  /**
   * The logger to be used.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(RefreshPageTwoWaysPhaseExecution.class);

  // ****************************** Initializer *******************************

  /**
   * Creates a new {@link RefreshPageTwoWaysPhaseExecution} to refresh
   * Confluence pages (wiki guMarkup).
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param spaceAdminCenter
   *          access to space information.
   * @param documentService
   *          the service to handle the document store.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   * @param transactionTemplate
   *          used to run code in transactions.
   */
  public RefreshPageTwoWaysPhaseExecution(
      final I18NBean i18n, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final TransactionTemplate transactionTemplate,
      final TxManagedService txManager)
  {
    this(i18n, null, pages, spaceAdminCenter, documentService, luceneIndexer,
        transactionTemplate, txManager);
  }

  /**
   * Creates a new {@link RefreshPageTwoWaysPhaseExecution} to refresh
   * Confluence pages (wiki guMarkup).
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param spaceAdminCenter
   *          access to space information.
   * @param documentService
   *          the service to handle the document store.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   * @param transactionTemplate
   *          used to run code in transactions.
   */
  public RefreshPageTwoWaysPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final TransactionTemplate transactionTemplate,
      final TxManagedService txManager)
  {
    super(i18n, report, pages, spaceAdminCenter, txManager, documentService,
        luceneIndexer, transactionTemplate);
  }

  // ********************************* Methods ********************************

  private final Queue<Page> backwardsPages = new LinkedList<>();

  /**
   * {@inheritDoc}
   */
  @Override
  public PhaseExecutionReport execute()
  {
    super.execute();

    // Pages still waiting when the forward run ends, such as parents with children that were never
    // queued, are refreshed and re-indexed together here.
    processAllBackwardsPages();

    return report;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    try
    {
      // Only leaves start out queued; an inner page reaches the queue only through
      // iterateOverBackwardsPages, once its whole set of children has been handled.
      if (isLeaf(page))
      {
        backwardsPages.add(page);
      }

      replace(page);
      // Repeats until no group is ready, so each newly replaced leaf can complete a chain of
      // parents right away.
      processBackwardsPages();
    }
    catch (final Exception e)
    {
      final String message =
          "Exception caught when refreshing rendered documents: "
              + e.getMessage();
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }

      report.fail(page, message);
    }
    finally
    {
      incrementFragment(getWeight() / 2, page);
    }

    return report;
  }

  /**
   * Each page adds half of this value, 100, when it is counted in execute(Page).
   */
  @Override
  public int getWeight()
  {
    return 200;
  }

  private static boolean isLeaf(final Page page)
  {
    final boolean isLeaf = page.getChildren().isEmpty();
    return isLeaf;
  }

  /**
   * Keeps calling the single pass until it reports no change, because every change alters the
   * queue and invalidates the for-each iterator used in the pass.
   */
  private void processBackwardsPages()
  {
    while (iterateOverBackwardsPages())
    {
      ;
    }
  }

  /**
   * Does at most one change and then returns true at once; carrying on over backwardsPages after
   * it has been changed would throw ConcurrentModificationException.
   */
  private boolean iterateOverBackwardsPages()
  {
    for (final Page nextPage : backwardsPages)
    {
      final Page parent = nextPage.getParent();
      if (parent != null)
      {
        final List<Page> children = parent.getChildren();
        // A parent is handled only once every one of its children is queued; containsAll uses Page
        // equality, and a missing child keeps the group waiting until processAllBackwardsPages.
        if (!children.isEmpty() && backwardsPages.containsAll(children))
        {
          refresh(children);
          final int childCount = children.size();
          final String message = PageUtils.toReferenceString(parent) + " and "
              + "its " + childCount + " children.";
          // Progress for a group counts one unit per child, not the half weight used for single
          // pages.
          incrementFragment(childCount, message);
          reindex(children);

          backwardsPages.removeAll(children);
          // The parent replaces its children in the queue, so it can in turn complete its own
          // parent's group.
          backwardsPages.add(parent);

          return true;
        }
      }
      else
      {
        backwardsPages.remove(nextPage);
        refresh(nextPage);
        reindex(nextPage);
        incrementFragment(getWeight() / 2, nextPage);

        return true;
      }
    }

    return false;
  }

  /**
   * Refreshes and re-indexes every remaining page as one batch; these pages get no progress
   * increment.
   */
  private void processAllBackwardsPages()
  {
    if (!backwardsPages.isEmpty())
    {
      refresh(backwardsPages);
      reindex(backwardsPages);

      backwardsPages.clear();
    }
  }
}
