package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-indexes Confluence pages in Lucene.
 */
public class ReindexPhaseExecution
    extends AbstractPhaseExecution
{
  /**
   * The logger to be used.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ReindexPhaseExecution.class);

  // ********************************* Fields *********************************

  /**
   * Used to index pages.
   */
  private final ConfluenceIndexer luceneIndexer;

  // ****************************** Initializer *******************************

  /**
   * Creates a new {@link ReindexPhaseExecution} to re-index Confluence pages.
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   */
  public ReindexPhaseExecution(final I18NBean i18n,
      final ConfluencePageIterator pages,
      final ConfluenceIndexer luceneIndexer)
  {
    // Passing no report leaves it to the superclass constructor to decide how it is created.
    this(i18n, null, pages, luceneIndexer);
  }

  /**
   * Creates a new {@link ReindexPhaseExecution} to re-index Confluence pages.
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   */
  public ReindexPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report,
      final ConfluenceIndexer luceneIndexer)
  {
    this(i18n, report, null, luceneIndexer);
  }

  /**
   * Creates a new {@link ReindexPhaseExecution} to re-index Confluence pages.
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   */
  public ReindexPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final ConfluenceIndexer luceneIndexer)
  {
    // The string is the i18n key that names this phase.
    super(i18n,
        "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.reindex",
        report, pages);
    this.luceneIndexer = luceneIndexer;
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public int getWeight()
  {
    // Weight of one page in this phase; increment(page) counts a single page of progress.
    return 20;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // A failing page is reported and logged but does not stop the phase; the remaining pages are
    // still re-indexed.
    try
    {
      luceneIndexer.reIndex(page);
    }
    catch (final Exception e)
    {
      final String message =
          "Exception caught when reindexing document in Lucene: "
              + e.getMessage();
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }

      report.fail(page, message);
    }
    finally
    {
      // Counted in finally so progress advances whether or not indexing threw.
      increment(page);
    }

    return report;
  }
}
