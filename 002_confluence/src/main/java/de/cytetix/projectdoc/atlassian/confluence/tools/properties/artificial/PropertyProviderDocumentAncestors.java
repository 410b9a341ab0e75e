/*
 * Fills in artificial ancestor properties of a projectdoc document from its Confluence page
 * hierarchy: the level, comma-separated ancestor names and ids, the direct parent's id and title,
 * and whatever ParentPropertyAncestorCalculator adds for a parent of the same type. addAncestor is
 * the entry point. It first records which ancestor properties the document already defines itself,
 * then passes these flags through addAncestorInfo to calcParents and calcParentOfSameType so that
 * such values are never overwritten. The injected managers and services are kept only to load
 * ancestor documents and to build the calculator.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.ParentPropertyAncestorCalculator;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides artificial properties for ancestors of the current document.
 */
final class PropertyProviderDocumentAncestors {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * The logger to use.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(PropertyProviderDocumentAncestors.class);

  /**
   * Not used directly; handed to ParentPropertyAncestorCalculator in calcParentOfSameType.
   */
  private final SpaceManager spaceManager;

  /**
   * Not used directly; handed to ParentPropertyAncestorCalculator in calcParentOfSameType.
   */
  private final PageManager pageManager;
  
  /**
   * Loads the projectdoc document of each ancestor page in calcParents and is also handed to the
   * calculator.
   */
  private final ProjectdocDocumentService documentService;

  /**
   * Passed to every document lookup in calcParents and to the calculator.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  /**
   * Creates the provider.
   *
   * @param spaceManager
   *          the space manager to access the spaces.
   * @param pageManager
   *          the page manager to access page details.
   * @param documentService
   *          persistency service for documents.
   * @param spaceAdminCenter
   *          helper to fetch space admin console objects.
   */
  PropertyProviderDocumentAncestors(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ProjectdocDocumentService documentService,
      final SpaceAdminCenter spaceAdminCenter) {
    // References are stored as given, with no null checks.
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.documentService = documentService;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- init -----------------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  /**
   * Add an artificial property for the ancestoer.
   * 
   * @param i18n
   *          the internationalization bean.
   * @param confluenceDocument
   *          the document to render.
   * @param document
   *          the document to render.
   * @param loadContext
   *          the cached information to avoid reloading the objects.
   */
  void addAncestor(final I18NBean i18n, final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument document,
      final CachedPropertiesLoadContext loadContext) {
    // A true flag means the document itself defines the property, not as an artificial value. The
    // matching artificial value must then be left alone.
    final boolean hasAncestorNamesProperty =
        AbstractPropertyProvider.hasNonArtificialProperty(i18n, document, "AncestorNames");
    final boolean hasAncestorIdsProperty =
        AbstractPropertyProvider.hasNonArtificialProperty(i18n, document, "AncestorIds");
    final boolean hasDirectAncestorId =
        AbstractPropertyProvider.hasNonArtificialProperty(i18n, document, "DirectAncestorId");
    final boolean hasDirectAncestorTitle =
        AbstractPropertyProvider.hasNonArtificialProperty(i18n, document, "DirectAncestorTitle");
    // When the author defined all four properties there is nothing to compute. Returning here also
    // avoids fetching the ancestor pages.
    if (hasAncestorNamesProperty && hasAncestorIdsProperty
        && hasDirectAncestorId && hasDirectAncestorTitle) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No need to update ancestors for document with ID={}.",
            document.getConfluenceDocumentId());
      }
      return;
    }

    // The code treats the last element of this list as the direct parent and its size as the
    // nesting level.
    final List<Page> ancestorPages = confluenceDocument.getAncestors();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Found ancestors for document with ID={}: {}",
          document.getConfluenceDocumentId(), ancestorPages);
    }

    // A top-level page only gets AncestorLevel set to "0". Names, ids and the direct ancestor
    // properties stay absent, and calcParentOfSameType is not run.
    if (ancestorPages.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Document with ID={} has no ancestors. Setting {} to 0.",
            document.getConfluenceDocumentId(), "AncestorLevel");
      }
      document.putPlainReferenceArtificial("AncestorLevel", "0");
      return;
    }

    // The level, names, ids and same-type parent are computed before the direct parent values are
    // set below.
    addAncestorInfo(hasAncestorNamesProperty, hasAncestorIdsProperty, i18n, document,
        ancestorPages, loadContext);

    // Safe to index because the empty case returned above. Example: ancestors [Home, Projects,
    // Alpha] give Alpha as the direct parent.
    final Page parent = ancestorPages.get(ancestorPages.size() - 1);
    if (!hasDirectAncestorId) {
      final String parentIdString = parent.getIdAsString();
      document.putPlainReferenceArtificial("DirectAncestorId", parentIdString);
    }
    if (!hasDirectAncestorTitle) {
      final String parentTitle = parent.getDisplayTitle();
      // Blank titles are skipped, so DirectAncestorTitle stays absent rather than empty. The
      // HTML-encoded title is stored as the value, and the raw title is passed as a third
      // argument.
      if (StringUtils.isNotBlank(parentTitle)) {
        final String encodedParentTitle = EncodingUtils.htmlEncode(parentTitle);
        document.putPlainReferenceArtificial("DirectAncestorTitle",
            encodedParentTitle, parentTitle);
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Document with ID={} has\n  {}\n  {}",
          document.getConfluenceDocumentId(), document.getProperty("DirectAncestorId"),
          document.getProperty("DirectAncestorTitle"));
    }

    // This reads back whichever DirectAncestorId is now present, the author's own or the one just
    // set. If it equals the document's own id, the page is listed as its own ancestor. That case
    // is only logged; the properties are left as they are.
    final DocumentProperty directAncestorIdProperty =
        document.getProperty("DirectAncestorId");
    if (directAncestorIdProperty != null
        && String.valueOf(document.getConfluenceDocumentId())
            .equals(directAncestorIdProperty.getNormalizedOriginalValue())) {
      if (LOG.isErrorEnabled()) {
        LOG.error(
            "Document with ID={} has a reference to itself as its ancestor! Confluence table CONFANCESTORS seems to be corrupt. Find errors using \" select * from CONFANCESTORS where DESCENDENTID=ANCESTORID\"",
            document.getConfluenceDocumentId());
      }
    }
  }

  /**
   * Runs both ancestor computations in order with the same flags, so each can skip properties the
   * document defines itself.
   */
  private void addAncestorInfo(final boolean hasAncestorNamesProperty,
      final boolean hasAncestorIdsProperty, final I18NBean i18n,
      final ProjectdocDocument document,
      final List<Page> ancestorPages,
      final CachedPropertiesLoadContext loadContext) {
    calcParents(hasAncestorNamesProperty, hasAncestorIdsProperty, i18n, document,
        ancestorPages, loadContext);
    calcParentOfSameType(hasAncestorNamesProperty, hasAncestorIdsProperty, i18n,
        document, loadContext);
  }

  private void calcParents(final boolean hasAncestorNamesProperty,
      final boolean hasAncestorIdsProperty, final I18NBean i18n,
      final ProjectdocDocument document, final List<Page> ancestorPages,
      final CachedPropertiesLoadContext loadContext) {

    // When both names and ids are defined this returns before anything is written, so
    // AncestorLevel is not set by this method in that case.
    if (hasAncestorNamesProperty && hasAncestorIdsProperty) {
      return;
    }

    // The localized name of the name property, used to look up each ancestor's name.
    final String nameName = i18n.getText("projectdoc.doctype.common.name");

    final FragmentRenderer renderer = loadContext.getRenderer();

    final StringBuilder parentsBuffer = new StringBuilder(1024);
    final StringBuilder parentsIdBuffer = new StringBuilder(1024);
    // Ancestors are visited in list order. A page that yields no projectdoc document, or has no
    // name property, is skipped entirely, so its id is missing from AncestorIds as well, while
    // AncestorLevel still counts it.
    for (final Page page : ancestorPages) {
      final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(page);

      final ProjectdocDocument projectdocDocument = documentService
          .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext.toLoadContext());
      if (projectdocDocument == null) {
        continue;
      }

      final DocumentProperty name = projectdocDocument.getProperty(nameName);
      if (name == null) {
        continue;
      }

      // The name is rendered with a conversion context created for the ancestor page, not for the
      // current document.
      final ConversionContext conversionContext =
          loadContext.createContextFor(page);
      name.renderAndSet(conversionContext, renderer);
      // A blank rendered name is left out of the names, but the id is still appended. The two
      // lists can therefore differ. Example: ancestors 11 "Alpha" and 12 with a blank name give
      // names "Alpha" and ids "11, 12".
      if (!DocumentProperty.isBlankRendered(name)) {
        parentsBuffer.append(name.getNormalizedRenderedValue()).append(", ");
      }
      parentsIdBuffer.append(page.getId()).append(", ");
    }

    // Each loop pass leaves a trailing ", " on both buffers, which is removed here.
    adjustBuffer(parentsBuffer);
    adjustBuffer(parentsIdBuffer);

    // Counts every ancestor page, including those skipped above.
    final int level = ancestorPages.size();
    document.putPlainReferenceArtificial("AncestorLevel", String.valueOf(level));

    if (!hasAncestorNamesProperty) {
      final String ancestorDocumentNames = parentsBuffer.toString();
      // Stored HTML-encoded as the value, with the raw comma-separated names passed alongside.
      document.putPlainReferenceArtificial("AncestorNames",
          EncodingUtils.htmlEncode(ancestorDocumentNames), ancestorDocumentNames);
    }
    if (!hasAncestorIdsProperty) {
      final String ancestorDocumentIds = parentsIdBuffer.toString();
      document.putPlainReferenceArtificial("AncestorIds", ancestorDocumentIds);
    }
  }

  /**
   * Builds the calculator from the injected services and the shared load context. Which properties
   * it sets, and when, is decided by its apply method using the same flags.
   */
  private void calcParentOfSameType(final boolean hasAncestorNamesProperty,
      final boolean hasAncestorIdsProperty, final I18NBean i18n,
      final ProjectdocDocument document,
      final CachedPropertiesLoadContext loadContext) {

    final ParentPropertyAncestorCalculator calc = new ParentPropertyAncestorCalculator(
        spaceAdminCenter, spaceManager, pageManager, documentService, i18n, loadContext);
    calc.apply(hasAncestorNamesProperty, hasAncestorIdsProperty, document);
  }

  /**
   * Drops the final two-character ", " separator; an empty buffer is left unchanged. Example: "11,
   * 12, " has length 8 and is cut to 6, giving "11, 12".
   */
  private void adjustBuffer(final StringBuilder buffer) {
    final int length = buffer.length();
    if (length > 0) {
      buffer.setLength(length - 2);
    }
  }
}
