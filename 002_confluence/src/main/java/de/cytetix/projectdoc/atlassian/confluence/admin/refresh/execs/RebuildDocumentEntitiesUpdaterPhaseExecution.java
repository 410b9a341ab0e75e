package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.DocumentReindexUpdater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation for a single update step of rebuilding the database
 * cache.
 */
public class RebuildDocumentEntitiesUpdaterPhaseExecution extends
    AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory
          .getLogger(RebuildDocumentEntitiesUpdaterPhaseExecution.class);

  /**
   * Service to persist a document's properties.
   */
  private final DocumentReindexUpdater documentReindexUpdater;

  // ****************************** Initializer *******************************

  // --- construction -------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param i18n the bean to provide internationalization.
   * @param report the report to update during phase execution.
   * @param documentReindexUpdater the updater to apply to each page.
   */
  public RebuildDocumentEntitiesUpdaterPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report,
      final DocumentReindexUpdater documentReindexUpdater)
  {
    // Delegates with no page iterator for the base class.
    this(i18n, report, null, documentReindexUpdater);
  }

  /**
   * Alternative constructor.
   * 
   * @param i18n the bean to provide internationalization.
   * @param pages the iterator through the handled pages.
   * @param documentReindexUpdater the updater to apply to each page.
   */
  public RebuildDocumentEntitiesUpdaterPhaseExecution(final I18NBean i18n,
      final ConfluencePageIterator pages,
      final DocumentReindexUpdater documentReindexUpdater)
  {
    // Delegates with no report for the base class.
    this(i18n, null, pages, documentReindexUpdater);
  }

  /**
   * Default constructor.
   * 
   * @param i18n the bean to provide internationalization.
   * @param report the report to update during phase execution.
   * @param pages the iterator through the handled pages.
   * @param documentReindexUpdater the updater to apply to each page.
   */
  public RebuildDocumentEntitiesUpdaterPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final DocumentReindexUpdater documentReindexUpdater)
  {
    // Shares the rebuild database message key with the other rebuild executions.
    super(i18n,
        "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.rebuildDatabase",
        report, pages);
    this.documentReindexUpdater = documentReindexUpdater;
  }

  // ****************************** Methods ***********************************

  // --- get&set ------------------------------------------------------------

  @Override
  public int getWeight()
  {
    // Weight matches the other rebuild database phases.
    return 100;
  }

  // --- business -----------------------------------------------------------

  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // All page-specific work is done by the injected updater; this class adds only failure
    // reporting and progress counting.
    try
    {
      // Any exception thrown by the updater is caught below, so one page cannot abort the whole
      // run.
      documentReindexUpdater.update(page);
    }
    catch (final Exception e)
    {
      final String message =
          "Exception caught when rebuilding database"
              + " document cache: " + e.getMessage();
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }
      // The failure goes to the report and processing continues with the next page.
      report.fail(page, message);
    }
    finally
    {
      // Progress advances even when the update fails.
      increment(page);
    }

    return report;
  }
}
