package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation for a single update step of rebuilding the database
 * cache.
 */
public class RebuildDatabaseCachePhaseExecution extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(RebuildDatabaseCachePhaseExecution.class);

  /**
   * For the retrieval of administration properties.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Service that rewrites the cached document representation of each handled page in the database.
   */
  private final ProjectdocDocumentService documentService;

  // ****************************** Initializer *******************************

  // --- construction -------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param i18n the bean to provide internationalization.
   * @param report the report to update during phase execution.
   * @param spaceAdminCenter the provider for space configurations.
   * @param documentService the service to store an retrieve the cache document
   *          representation based.
   */
  public RebuildDatabaseCachePhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Delegates with no page iterator, so this instance relies on whatever the base class does
    // when pages is null.
    this(i18n, report, null, spaceAdminCenter, documentService);
  }

  /**
   * Alternative constructor.
   * 
   * @param i18n the bean to provide internationalization.
   * @param pages the iterator through the handled pages.
   * @param spaceAdminCenter the provider for space configurations.
   * @param documentService the service to store an retrieve the cache document
   *          representation based.
   */
  public RebuildDatabaseCachePhaseExecution(final I18NBean i18n,
      final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Delegates with no report; the base class receives a null report and any report handling
    // rests on it.
    this(i18n, null, pages, spaceAdminCenter, documentService);
  }

  /**
   * Default constructor.
   * 
   * @param i18n the bean to provide internationalization.
   * @param report the report to update during phase execution.
   * @param pages the iterator through the handled pages.
   * @param spaceAdminCenter the provider for space configurations.
   * @param documentService the service to store an retrieve the cache document
   *          representation based.
   */
  public RebuildDatabaseCachePhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // The message key passed here is shared with the entities, updater and references executions,
    // so all of them report under the same task label.
    super(i18n,
        "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.rebuildDatabase",
        report, pages);
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
  }

  // ****************************** Methods ***********************************

  // --- get&set ------------------------------------------------------------

  @Override
  public int getWeight()
  {
    // Fixed weight of 100 for this phase; the name references phase uses 50, so this value sets
    // its share relative to the others.
    return 100;
  }

  // --- business -----------------------------------------------------------

  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // Every failure for a single page is caught here so that one broken page never stops the
    // iteration over the remaining pages.
    try
    {
      final ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(page);

      final ConversionContext conversionContext =
          confluenceDocument.createAdministrationContext();
      // A null result means the page is not a projectdoc document; this is treated as a normal
      // outcome, not as a failure.
      final ProjectdocDocument document =
          documentService.replaceDocument(spaceAdminCenter, page,
              conversionContext);
      if (document == null)
      {
        // Non-projectdoc pages are only logged at debug level and never reported as failed.
        if (LOG.isDebugEnabled())
        {
          final String message = String.format(
              "Cannot fetch document for page. "
                  + "Page '%s.%s' (%s) is probably no projectdoc document.",
              page.getSpaceKey(), page.getDisplayTitle(), page.getId());
          LOG.debug(message);
        }
      }
      else
      {
        // A request cache may be absent, for example outside a request thread, so invalidation is
        // attempted only when one is bound.
        final boolean hasCache = RequestThreadLocal.hasCache();
        if (hasCache)
        {
          // Drops the stale cached entry for this page so later reads in the same request see the
          // replaced document.
          RequestThreadLocal.invalidateCache(page.getId());
        }
      }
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
      // The failure is recorded on the report while processing continues; the page still counts as
      // handled.
      report.fail(page, message);
    }
    finally
    {
      // Runs on success, skip and failure alike, so progress always advances by exactly one per
      // page.
      increment(page);
    }

    return report;
  }
}
