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
public class RebuildDocumentEntitiesPhaseExecution extends
    AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(RebuildDocumentEntitiesPhaseExecution.class);

  /**
   * For the retrieval of administration properties.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Service to retrieve information about a Projectdoc document incl. its
   * properties.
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
  public RebuildDocumentEntitiesPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Delegates with no page iterator, leaving the pages argument null in the base class.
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
  public RebuildDocumentEntitiesPhaseExecution(final I18NBean i18n,
      final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Delegates with no report, leaving the report argument null in the base class.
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
  public RebuildDocumentEntitiesPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Reuses the rebuild database message key, so progress shows up under the same label as the
    // plain cache rebuild.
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
    // Same weight of 100 as the plain cache rebuild phase.
    return 100;
  }

  // --- business -----------------------------------------------------------

  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // Exceptions are confined to the current page so the remaining pages are still processed.
    try
    {
      final ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(page);

      final ConversionContext conversionContext =
          confluenceDocument.createAdministrationContext();
      // Unlike the plain cache rebuild, this call also replaces the property entities; null again
      // means the page is not a projectdoc document.
      final ProjectdocDocument document =
          documentService.replaceDocumentAndPropertyEntities(spaceAdminCenter,
              page, conversionContext);
      if (document == null)
      {
        // A skipped page is logged only at debug level and is not counted as a failure.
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
        // Invalidation only makes sense when a request-scoped cache exists; without one there is
        // nothing stale to drop.
        final boolean hasCache = RequestThreadLocal.hasCache();
        if (hasCache)
        {
          // Evicts this page's cached document after its entities were replaced.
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
      // Records the failure and keeps going; the finally block still counts the page.
      report.fail(page, message);
    }
    finally
    {
      // Always counts the page, whether it succeeded, was skipped or failed.
      increment(page);
    }

    return report;
  }
}
