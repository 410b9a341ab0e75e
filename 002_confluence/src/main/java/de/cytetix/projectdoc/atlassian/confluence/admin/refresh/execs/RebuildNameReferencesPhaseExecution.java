package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation for a single update step of rebuilding the database
 * cache.
 */
public class RebuildNameReferencesPhaseExecution extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(RebuildNameReferencesPhaseExecution.class);

  /**
   * For the retrieval of administration properties.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Service to store an document's properties.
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
  public RebuildNameReferencesPhaseExecution(final I18NBean i18n,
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
  public RebuildNameReferencesPhaseExecution(final I18NBean i18n,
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
  public RebuildNameReferencesPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Uses its own message key, separate from the rebuild database phases.
    super(
        i18n,
        "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.rebuildNameReferencesDatabase",
        report, pages);
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
  }

  // ****************************** Methods ***********************************

  // --- get&set ------------------------------------------------------------

  @Override
  public int getWeight()
  {
    // Weighted 50, half of the rebuild database phases, giving this phase a smaller share.
    return 50;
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

      // Entities must be replaced first; the name references and document references below are
      // both derived from the returned document.
      final ProjectdocDocument document =
          documentService.replaceDocumentAndPropertyEntities(spaceAdminCenter,
              page, conversionContext);

      if (document != null)
      {
        // Combines the page view with the stored document so that name references can be extracted
        // from both.
        final PropertiesDocument propertiesDocument =
            new PropertiesDocument(confluenceDocument, document);

        // Name references are stored before document references are replaced; keep this order if
        // references depend on stored names.
        documentService.storeNameReferences(spaceAdminCenter,
            propertiesDocument);

        documentService.replaceDocumentReferences(spaceAdminCenter, page,
            document);
      }
      else if (LOG.isDebugEnabled())
      {
        final String message = String.format(
            "Cannot fetch document for page. "
                + "Page '%s.%s' (%s) is probably no projectdoc document.",
            page.getSpaceKey(), page.getDisplayTitle(), page.getId());
        LOG.debug(message);
      }
    }
    catch (final Exception e)
    {
      final String message =
          "Exception caught when rebuilding name references"
              + " in the database: " + e.getMessage();
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }
      // Failure is recorded on the report, and the next page is still processed.
      report.fail(page, message);
    }
    finally
    {
      // Progress is counted for every page, including failed and skipped ones.
      increment(page);
    }

    return report;
  }
}
