/*
 * Supplies document properties and sections for transclusion. A property is looked up on the
 * document first; if it is absent and the document is backed by a real page, the page section
 * whose identifier equals the property name is rendered and wrapped as a section property.
 * Sections and identified content are otherwise found by walking macro definitions in page XHTML
 * with an IdentifiedContentHandler, always against a copy of the caller's conversion context. The
 * four injected collaborators are shared by all methods, and subclasses supply the I18NBean
 * through summonI18n.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.DocumentContent;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches document properties from a Confluence page document. The result can
 * also be a sub section.
 */
public abstract class AbstractDocumentPropertyFetcher
    implements DocumentPropertyFetcher {
  // --- members --------------------------------------------------------------

  /**
   * The logger of this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractDocumentPropertyFetcher.class);

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  /**
   * Used both by the fragment renderer built for each transclusion and directly for the
   * macro-definition walks in fetchSection and getIdentifiedContent.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param spaceAdminCenter the handler for space properties.
   * @param spaceManager the manager to access spaces.
   * @param pageManager the manager to access page information.
   * @param xhtmlContent the handler to call XHTML macro definitions callback.
   */
  protected AbstractDocumentPropertyFetcher(
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final XhtmlContentHandler xhtmlContent) {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.xhtmlContentNoMetrics = xhtmlContent;
  }

  // --- business -------------------------------------------------------------

  @Override
  @CheckForNull
  public DocumentProperty fetch(final ConversionContext conversionContext,
      final ProjectdocPropertiesDocumentFacade doc, final String propertyName,
      final PageFragmentNormalizer normalizer) {
    DocumentProperty property = doc.getProperty(propertyName);
    // Transclusion is only attempted when the document has no such property and is not virtual; a
    // virtual document, or one without a page, returns the plain lookup result, which may be null.
    if (property == null && !doc.isVirtual()) {
      final Page page = doc.getPage();
      if (page != null) {
        final CrudeStopWatchLogger watch = new CrudeStopWatchLogger(
            "transclusionWithSection",
            PageUtils.toReferenceString(page)
                + " -> Property Name: '" + propertyName + "'",
            "Transclusion processing started ...");
        // The property name doubles as the HTML identifier of the section to render, and the stop
        // watch times this render.
        final DocumentPropertyValue propertyValue =
            renderTransclusion(watch, conversionContext, page, propertyName,
                normalizer);

        watch.logDebug("Transclusion finished with value: " + propertyValue);

        if (propertyValue != null) {
          // Only a non-null rendered value is wrapped, so a failed or empty transclusion leaves
          // the result null.
          property =
              DocumentProperty.createSection(propertyName, propertyValue);
        }
      }
    }
    return property;
  }

  private DocumentPropertyValue renderTransclusion(
      final CrudeStopWatchLogger watch,
      final ConversionContext conversionContext, final Page page,
      final String htmlId, final PageFragmentNormalizer normalizer) {
    // The i18n bean is obtained again for each render, and a new renderer without delegate
    // document support is built each time.
    final I18NBean i18n = summonI18n();
    try {
      final FragmentRenderer renderer =
          FragmentRendererHelper.createWithoutDelegateDocumentSupport(
              spaceAdminCenter, spaceManager, pageManager, xhtmlContentNoMetrics,
              i18n, watch);
      return renderer.renderTransclusion(conversionContext, htmlId, page,
          normalizer);
    } catch (final RuntimeException e) {
      if (LOG.isWarnEnabled()) {
        final String message = String.format(
            "Problem rendering transclusion for identifier '%s' in page %s.",
            htmlId, page.getDisplayTitle());
        LOG.warn(message, e);
      }
    } catch (final Exception e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(
            "Problem rendering transclusion for identifier '{}' in page {}.",
            htmlId, page.getDisplayTitle());
      }
    }
    // Any failure ends here, so callers see null just as when no section exists.
    return null;
  }

  /**
   * Subclasses decide where the I18NBean used for rendering comes from.
   */
  protected abstract I18NBean summonI18n();

  @Override
  @CheckForNull
  public DocumentProperty fetchProperty(
      final ConversionContext conversionContext, final PropertiesDocument doc,
      final String propertyName) {
    // Unlike fetch, no transclusion fallback is tried; the result is exactly the document's own
    // property or null.
    final DocumentProperty property = doc.getProperty(propertyName);
    return property;
  }

  @Override
  @CheckForNull
  public IdentifiedContent fetchSection(
      final ConversionContext conversionContext, final PropertiesDocument doc,
      final String sectionMarker) {
    final Page page = doc.getPage();
    if (page != null) {
      // The walk runs on a copy of the conversion context, so handling macro definitions here does
      // not modify the caller's context.
      final CopyConversionContextHelper helper =
          CopyConversionContextHelper.createFromContext(conversionContext);
      final ConversionContext contextCopy = helper.createForTransclusionSafely();

      final IdentifiedContentHandler handler =
          new IdentifiedContentHandler(sectionMarker);
      final String confluencePageFragment = page.getBodyAsString();
      try {
        xhtmlContentNoMetrics.handleMacroDefinitions(confluencePageFragment,
            contextCopy, handler, MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
      } catch (final XhtmlException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cannot derive macro definitions for fragment '"
              + confluencePageFragment + "': " + e.getMessage());
        }
      }
      // Only the first content matching the marker is returned; null when nothing matched.
      final IdentifiedContent section = handler.getFirstContent();
      return section;
    }

    return null;
  }

  @Override
  public DocumentContent getIdentifiedContent(
      final ConversionContext conversionContext,
      final String confluencePageFragment) {
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContext(conversionContext);
    final ConversionContext contextCopy = helper.createForTransclusionSafely();

    // Without a marker the handler collects every identified content in the fragment rather than
    // one section.
    final IdentifiedContentHandler handler = new IdentifiedContentHandler();
    try {
      xhtmlContentNoMetrics.handleMacroDefinitions(confluencePageFragment,
          contextCopy, handler, MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
    } catch (final XhtmlException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot derive macro definitions for fragment '"
            + confluencePageFragment + "': " + e.getMessage());
      }
    }
    // Also returned after a parse failure, holding what was collected up to that point.
    return handler.getIdentifiedContents();
  }
}
