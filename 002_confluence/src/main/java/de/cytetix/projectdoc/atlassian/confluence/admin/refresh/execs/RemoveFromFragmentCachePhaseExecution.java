package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;

/**
 * Removes entries from a cache for rendered document fragments.
 */
public class RemoveFromFragmentCachePhaseExecution
    extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  /**
   * Service providing access to the document fragment store.
   */
  private final ProjectdocPageFragmentsService pageFragmentsService;

  // ****************************** Initializer *******************************

  /**
   * Creates a new {@link RemoveFromFragmentCachePhaseExecution} to remove
   * entries from a cache for rendered document fragments.
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param pageFragmentsService
   *          Service providing access to the document fragment store.
   */
  public RemoveFromFragmentCachePhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report,
      final ProjectdocPageFragmentsService pageFragmentsService)
  {
    // Passing no page iterator leaves it to the superclass to decide which pages are processed.
    this(i18n, report, null, pageFragmentsService);
  }

  /**
   * Creates a new {@link RemoveFromFragmentCachePhaseExecution} to remove
   * entries from a cache for rendered document fragments.
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param pageFragmentsService
   *          Service providing access to the document fragment store.
   */
  public RemoveFromFragmentCachePhaseExecution(final I18NBean i18n,
      final ConfluencePageIterator pages,
      final ProjectdocPageFragmentsService pageFragmentsService)
  {
    this(i18n, null, pages, pageFragmentsService);
  }

  /**
   * Creates a new {@link RemoveFromFragmentCachePhaseExecution} to remove
   * entries from a cache for rendered document fragments.
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param pageFragmentsService
   *          Service providing access to the document fragment store.
   */
  public RemoveFromFragmentCachePhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final ProjectdocPageFragmentsService pageFragmentsService)
  {
    super(i18n,
        "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.removeFragments",
        report, pages);
    this.pageFragmentsService = pageFragmentsService;
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public int getWeight()
  {
    // Weight of one page in this phase; increment(page) counts a single page of progress.
    return 10;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // There is no catch, so an exception reaches the caller after progress is counted and the
    // report records no failure.
    try
    {
      // Fragments are cleared by page ID, so the Page object only has to supply its ID here.
      pageFragmentsService.clearFragmentsFor(page.getId());
    }
    finally
    {
      increment(page);
    }

    return report;
  }
}
