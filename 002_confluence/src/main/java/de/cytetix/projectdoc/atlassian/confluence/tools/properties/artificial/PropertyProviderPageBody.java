/*
 * Adds artificial properties that come from a page's body. The public entry point gets a
 * conversion context from the load context and returns early without one. With a context, it
 * renders body macros through two providers that add to the document. It then builds a
 * PropertyProviderDocumentPropertyRefs from the injected managers to render document references,
 * recording them in the load context's RefsTracker. The fields are set once by the constructor and
 * are read by every call.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.MacroArtificialPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameReferenceProvider;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.RefsTracker;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropertyProviderPageBody
{

  // **************************** Constants ***********************************

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(PropertyProviderPageBody.class);

  // **************************** Attributes **********************************

  /**
   * a manager to get the space by the space key.
   */
  private final SpaceManager spaceManager;

  /**
   * Use for access to page system.
   */
  private final PageManager pageManager;

  /**
   * Use for access to attachment system.
   */
  private final AttachmentManager attachmentManager;

  /**
   * Access to local database interface.
   */
  private final ProjectdocDocumentService documentService;

  /**
   * Interface to retrieve properties from body macros.
   */
  private final XhtmlContentHandler xhtmlContent;

  /**
   * Only passed on to the document-references provider.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Only passed on to the name reference provider.
   */
  private final ProjectdocUser projectdocUser;

  // **************************** Initialization ******************************

  /**
   * Default constructor used via injection.
   */
  PropertyProviderPageBody(final SpaceManager spaceManager,
      final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final ProjectdocDocumentService documentService,
      final XhtmlContentHandler xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocUser projectdocUser) // NOSONAR
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.documentService = documentService;
    this.xhtmlContent = xhtmlContent;
    this.spaceAdminCenter = spaceAdminCenter;
    this.projectdocUser = projectdocUser;
  }

  // ********************************* Methods ********************************

  void renderArtificialPropertiesDerivedFromThePageBody(
      final AbstractPage page, final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument document,
      final CachedPropertiesLoadContext loadContext,
      final PropertiesDocument delegatePropertiesDocument)
  {
    // The isDebugEnabled guards stop the message strings from being built when debug logging is
    // off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start adding artificial properties derived from body macros for "
          + document.getConfluenceDocumentId() + " ...");
    }

    // Without a context, neither body macros nor references are processed, so the document gets
    // none of these artificial properties.
    final ConversionContext conversionContext =
        loadContext.createContextFor(false);
    if (conversionContext == null)
    {
      return;
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start rendering body macros for "
          + document.getConfluenceDocumentId() + " ...");
    }

    // The same bean and conversion context are shared by macro rendering and reference loading.
    final I18NBean i18n = loadContext.getI18n();
    // Body macros are rendered before reference loading, and both steps work on the same document
    // instance.
    renderBodyMacros(i18n, document, conversionContext);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loading loading refs for " + document.getConfluenceDocumentId()
          + " ...");
    }
    // A new references provider is built on each call from this instance's managers; it keeps no
    // state between documents here.
    final PropertyProviderDocumentPropertyRefs provider =
        new PropertyProviderDocumentPropertyRefs(spaceManager, pageManager,
            attachmentManager, documentService, spaceAdminCenter);
    // References found for this document are recorded in the load context's tracker rather than
    // held locally.
    final RefsTracker refs = loadContext.getRefsTracker();
    provider.renderDocumentRefs(i18n, loadContext, page,
        confluenceDocument, document, conversionContext,
        delegatePropertiesDocument, refs);
  }

  private void renderBodyMacros(final I18NBean i18n,
      final ProjectdocDocument projectdocDocument,
      final ConversionContext conversionContext)
  {
    // Runs first, with a SpaceHelper made from the injected space manager and the same context and
    // document.
    final PropertyNameReferenceProvider nameReferenceProvider =
        new PropertyNameReferenceProvider(i18n, projectdocUser, xhtmlContent,
            SpaceHelper.create(spaceManager), conversionContext,
            projectdocDocument);
    nameReferenceProvider.renderMacros();

    // Runs after the name reference provider on the same document; the two fixed strings are
    // passed through as given.
    final MacroArtificialPropertiesProvider macroProvider =
        new MacroArtificialPropertiesProvider(conversionContext,
            projectdocDocument, xhtmlContent, "TranscludedDocumentTitles",
            "AuthorsOfQuotes");
    macroProvider.renderBodyMacros();
  }
}
