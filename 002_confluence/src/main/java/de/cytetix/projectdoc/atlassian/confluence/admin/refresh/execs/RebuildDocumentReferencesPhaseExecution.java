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
public class RebuildDocumentReferencesPhaseExecution extends
    AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(RebuildDocumentReferencesPhaseExecution.class);

  /**
   * For the retrieval of administration properties.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Service that refreshes the document and replaces its stored references.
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
  public RebuildDocumentReferencesPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Delegates with no page iterator for the base class.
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
  public RebuildDocumentReferencesPhaseExecution(final I18NBean i18n,
      final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Delegates with no report for the base class.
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
  public RebuildDocumentReferencesPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Reports under the same rebuild database message key as the cache and entities phases.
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
    // Same weight of 100 as the other rebuild database phases.
    return 100;
  }

  // --- business -----------------------------------------------------------

  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    try
    {
      final ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(page);

      final ConversionContext conversionContext =
          confluenceDocument.createAdministrationContext();
      // Refreshes the document from the wrapped Confluence document, not from the raw page as the
      // other phases do; null means the page is not a projectdoc document.
      final ProjectdocDocument projectdocDocument =
          documentService.refreshDocument(spaceAdminCenter,
              confluenceDocument, conversionContext);
      if (projectdocDocument == null)
      {
        // Unlike the sibling phases, this message is built before the debug check, so it is
        // formatted even when debug logging is off.
        final String message = String.format(
            "Cannot fetch projectdocDocument for page. "
                + "Page '%s.%s' (%s) is probably no projectdoc projectdocDocument.",
            page.getSpaceKey(), page.getDisplayTitle(), page.getId());
        if (LOG.isDebugEnabled())
        {
          LOG.debug(message);
        }
      }
      else
      {
        // References can only be replaced once a document is available, so this step depends on
        // the refresh above.
        documentService.replaceDocumentReferences(spaceAdminCenter, page,
            projectdocDocument);

        // The cache is invalidated after the references are stored, so a later read picks up the
        // new state.
        final boolean hasCache = RequestThreadLocal.hasCache();
        if (hasCache)
        {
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
      // Records the failure while the loop goes on to the next page.
      report.fail(page, message);
    }
    finally
    {
      // Counts the page whatever the outcome.
      increment(page);
    }

    return report;
  }
}
