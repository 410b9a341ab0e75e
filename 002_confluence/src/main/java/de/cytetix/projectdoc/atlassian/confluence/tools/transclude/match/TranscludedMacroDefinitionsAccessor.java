package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows access to macro definitions in a transcluded document.
 *
 */
public class TranscludedMacroDefinitionsAccessor {
  // ********************************* Fields *********************************

  /**
   * The central class to perform logging.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(TranscludedMacroDefinitionsAccessor.class);

  /**
   * Not used here; passed on to each TransclusionHandler.
   */
  private final I18NBean i18n;

  @Nullable
  private final ProjectdocUser user;

  private final XhtmlContentHandler xhtmlContent;

  private final ConfluenceDocumentService creator;

  private final TranscludedPagesFetcher fetcher;

  private final TemplatePlaceholderReplacerCreatorService replacerCreator;

  // ****************************** Constructors ******************************

  public TranscludedMacroDefinitionsAccessor(final I18NBean i18n,
      final ProjectdocUser user, final XhtmlContentHandler xhtmlContent,
      final TranscludedPagesFetcher fetcher,
      final ConfluenceDocumentService creator,
      final TemplatePlaceholderReplacerCreatorService replacerCreator) {
    this.i18n = i18n;
    this.user = user;

    this.xhtmlContent = xhtmlContent;
    this.creator = creator;
    this.fetcher = fetcher;
    this.replacerCreator = replacerCreator;
  }

  // ********************************* Methods ********************************

  /**
   * Scans the given fragment for macros to transclude according to the
   * transclusion context.
   *
   * @param conversionContext
   *          the context of the transcluding parent.
   * @param confluencePageFragment
   *          the XHTML fragment to scan for relevant macros.
   * @param transclusionContext
   *          the current transclusion context carrying the information what and
   *          where to transclude.
   * @return the macro definitions to transclude.
   */
  public TranscludedMacroDefinitions getMacroDefinitions(
      final ConversionContext conversionContext,
      final StackedTransclusionContext transclusionContext,
      final String confluencePageFragment) {
    // The handler receives the original conversion context, while the scan runs on this copy made
    // for transclusion.
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContext(conversionContext);
    final ConversionContext contextCopy = helper.createForTransclusionSafely();

    final TransclusionHandler handler =
        new TransclusionHandler(i18n, user, fetcher, xhtmlContent, creator,
            transclusionContext, conversionContext, replacerCreator);
    // A parse failure is only logged at debug level; whatever the handler gathered before the
    // failure is still returned.
    try {
      xhtmlContent.handleMacroDefinitions(confluencePageFragment,
          contextCopy, handler, MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
    } catch (final XhtmlException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot handle macro definitions for fragment '"
            + confluencePageFragment + "': " + e.getMessage());
      }
    }

    // May be empty if the fragment has no matching markers or could not be parsed.
    return handler.getMacroDefinitions();
  }

  /**
   * Fetches the minimal projectdoc document for the given page.
   *
   * @param page
   *          the page to fetch the document for.
   * @return the document for the page.
   */
  public RenderingPropertiesDocument fetchMinimalProjectdocDocument(
      final Page page) {
    return fetcher.fetchProjectdocDocument(page);
  }

  /**
   * Fetches the projectdoc document for the given page.
   *
   * @param page
   *          the page to fetch the document for.
   * @param loadContext
   *          additional context information for loading a document.
   * @return the document for the page.
   */
  public RenderingPropertiesDocument fetchProjectdocDocument(
      final Page page, final PropertiesLoadContext loadContext) {
    return fetcher.fetchProjectdocDocument(page, loadContext);
  }
}
