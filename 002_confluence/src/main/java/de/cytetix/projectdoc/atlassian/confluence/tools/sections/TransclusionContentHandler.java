/*
 * Transcludes sections of another Confluence page into the page being rendered. A
 * TransclusionHandler first collects the transcluded macro definitions from a page body or from a
 * macro fragment. The void renderSections then wraps the result in a div that carries an optional
 * id, locator data attributes and a CSS class, optionally preceded by a document-name heading and
 * a table. Each section element is looked up through the IntraPageNavigator stored in a conversion
 * context, moved to a corrected heading level by SectionMoverStorageFormatDocument, stripped of
 * template buttons and rendered to XHTML. When the heading path fails, it falls back to body
 * rendering; a body that cannot be moved is rendered as it stands.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sections;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.HeadingRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlDataAttributes;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.RemappedProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.ShortReferenceMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinition;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContextCopyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.ButtonRemover;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple POJO to hold some encapsulated resources and functions to extract
 * contents from a page. This is intended to be used during XHTML processing.
 *
 */
public class TransclusionContentHandler {
  // ********************************* Constants
  // *******************************************

  public static final String DOCUMENT_IS_SHORT_REFERENCE =
      "de.cytetix.projectdoc.document.is-short-reference";

  /**
   * Receives warnings when parsing or rendering fails; debug messages are built only inside
   * isDebugEnabled checks.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(TransclusionContentHandler.class);

  /**
   * Boolean macro parameter read with default true in normalizeContent, so template buttons are
   * removed unless the parameter is explicitly false.
   */
  public static final String PARAM_REMOVE_TEMPLATE_BUTTONS =
      "remove-template-buttons";

  /**
   * Macro parameter whose non-blank value becomes the normalized id attribute of the wrapping div
   * and is also passed to the locator data attributes.
   */
  public static final String PARAM_ID = "render-id";

  public static final String PARAM_ID_CLASSES = "render-classes";

  /**
   * Boolean macro parameter, default false; when true, the locator data attributes mark the div as
   * representing the document even without a document-name heading.
   */
  private static final String PARAM_REPRESENTSDOC = "represents-doc";

  /**
   * Attribute-encoded class written on every wrapping div that the void renderSections produces.
   */
  public static final String CSS_PROJECTDOC_TRANSCLUDED_CONTENT =
      "projectdoc-transcluded-content";

  // ***************************** Members ************************************

  private final BootstrapManager bootstrapManager;

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  /**
   * Used both to parse bodies for macro definitions and to render storage-format XHTML in
   * moveContent and renderToView.
   */
  private final XhtmlContentHandler xhtmlContent;

  /**
   * Handed to each HeadingRenderer created in renderHeading.
   */
  private final PermissionCheckHelper permissionChecker;

  /**
   * Created once in the constructor; every TransclusionHandler built by the getMacroDefinitions
   * overloads receives this same instance.
   */
  private final TranscludedPagesFetcher fetcher;

  private final I18NBean i18n;

  /**
   * Null when the constructor gets no document service; it is forwarded unchanged to each
   * TransclusionHandler.
   */
  private final @Nullable ProjectdocUser user;

  private final TemplatePlaceholderReplacerCreatorService replacerCreator;

  // ******************************** Methods *********************************

  // ************************** Initialization ********************************

  public TransclusionContentHandler(
      final BootstrapManager bootstrapManager,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final ProjectdocUser user,
      final ProjectdocDocumentService projectdocService,
      final CreatorService creatorService,
      final SpaceAdminConsole console,
      final boolean enableHeadingNumbers,
      final XhtmlContentHandler xhtmlContent,
      final PermissionCheckHelper permissionChecker,
      final I18NBean i18n,
      final TemplatePlaceholderReplacerCreatorService replacerCreator) {
    this.bootstrapManager = bootstrapManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.xhtmlContent = xhtmlContent;
    this.permissionChecker = permissionChecker;
    this.i18n = i18n;
    // The fetcher is assembled from the given managers, document service, creator service and i18n
    // bean.
    this.fetcher = new TranscludedPagesFetcher(spaceAdminCenter, spaceManager,
        pageManager, projectdocService, creatorService, i18n);
    // A null projectdocService leaves the user null instead of failing construction.
    this.user = projectdocService != null ? projectdocService.getUser() : null;
    this.replacerCreator = replacerCreator;
  }

  // ******************************* Properties *******************************

  /**
   * Returns the XHTML manager that will be used to parse and render the
   * contents.
   *
   * @return the XHTML manager that will be used to parse and render the
   * contents.
   */
  public XhtmlContentHandler getXhtmlContent() {
    return xhtmlContent;
  }

  /**
   * Returns the page manager that will be used to fetch pages.
   *
   * @return the page manager that will be used to fetch pages.
   */
  public PageManager getPageManager() {
    return pageManager;
  }

  // ********************************* Loading ********************************

  /**
   * Parse the page and determine all Projectdoc macros. The output will be
   * determined by the parameters of the macro and the output in the other page.
   *
   * @param context the transclusion context to hold the state during parsing.
   * @param document the document to inspect for macros to transclude.
   * @return the list of configurations for each of the Projectdoc macros to
   *         transclude.
   */
  public TranscludedMacroDefinitions getMacroDefinitions(
      final TransclusionContext context, final ContentEntityObject document) {
    // The transcluding page's conversion context: the handler keeps it, while parsing below runs
    // in a copy bound to the transcluded entity.
    final ConversionContext transcludingConversionContext =
        context.getConversionContext();

    // A new handler per call, so definitions gathered by one call never mix with those of another;
    // it accumulates definitions while handleMacroDefinitions visits each macro.
    final TransclusionHandler handler =
        new TransclusionHandler(i18n, user, fetcher, xhtmlContent,
            new ConfluenceDocumentCreator(pageManager), context,
            transcludingConversionContext, replacerCreator);
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Starting transclusion on contents {}:{} ...",
            document.getIdAsString(), document.getDisplayTitle());
      }
      // Derives from the transcluding context a context for the transcluded document's entity, so
      // macros in its body are handled against that entity.
      final CopyConversionContextHelper helper =
          CopyConversionContextHelper.createFromContext(
              transcludingConversionContext);
      final ContentEntityObject entity = document.getEntity();
      final ConversionContext conversionContext = helper.create(entity);
      // MARSHALL_MACRO has each macro passed to the handler as a marshalled macro definition.
      xhtmlContent.handleMacroDefinitions(document.getBodyAsString(),
          conversionContext, handler,
          MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
    } catch (final XhtmlException e) {
      // Parse errors are logged and swallowed; the method still returns whatever the handler
      // collected before the failure, possibly nothing.
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot render transclusion content: " + e.getMessage());
      }
    }

    return handler.getMacroDefinitions();
  }

  /**
   * Returns the macro definitions defined in the given page fragment.
   *
   * @param context the transclusion context.
   * @param conversionContext the conversion context of a macro.
   * @param pageFragment the XHTML representation of the macro (that contains
   *          the fragments to transclude).
   * @return the macro definitions.
   */
  public TranscludedMacroDefinitions getMacroDefinitions(
      final TransclusionContext context,
      final ConversionContext conversionContext, final String pageFragment) {
    // Unlike the page overload, the supplied conversion context is used directly, without copying
    // it for another entity.
    final TransclusionHandler handler =
        new TransclusionHandler(i18n, user, fetcher, xhtmlContent,
            new ConfluenceDocumentCreator(pageManager), context,
            conversionContext, replacerCreator);
    try {
      xhtmlContent.handleMacroDefinitions(pageFragment, conversionContext,
          handler, MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
    } catch (final XhtmlException e) {
      // Same handling as the page overload: log, swallow, and return the definitions gathered so
      // far.
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot render transclusion content: " + e.getMessage());
      }
    }

    return handler.getMacroDefinitions();
  }

  // ******************************* Rendering ********************************

  /**
   * Adds the elements within an HTML div to the given content with rendered
   * sections that are collected from the other page.
   *
   * @param macroContext the context of the transcluding macro.
   * @param stopLogger the logger that can be used to track runtime.
   * @param transcludedPageContext the current conversion context -- most
   *          probably the one of the transcluded page.
   * @param transclusionContext the transclusion context.
   * @param transcludedDocument the document transcluded.
   * @param sectionMacros the macros defining the sections to transclude.
   * @param content the contents to enhance with the rendered sections.
   * @param idMarkers The set of markers for permanent HTML anchors.
   * @param optionalTable The optional content to be rendered between an
   *          enclosing heading and the elements of the sections.
   */
  public void renderSections(final ProjectdocMacroContext macroContext,
      final CrudeStopWatchLogger stopLogger,
      final ConversionContext transcludedPageContext,
      final TransclusionContext transclusionContext,
      final PropertiesDocument transcludedDocument,
      final TranscludedMacroDefinitions sectionMacros, final Content content,
      final TransclusionMarkers idMarkers,
      final @Nullable String optionalTable) {
    // Heading-level settings such as the level base and the document-name-as-heading flag come
    // from the transcluding macro's parameters.
    final TranscludingSectionLevelSupport levelManager =
        new TranscludingSectionLevelSupport(macroContext);
    final int targetLevel = levelManager.getLevelBase().getLevel();
    // Only content that already tracks a level is moved to the target level; a null level stays
    // null.
    if (content.getLevel() != null) {
      content.setLevel(targetLevel);
    }

    // The opening tag is written piece by piece: optional id, locator data attributes, class, then
    // the closing bracket.
    content.append("<div");
    final String identifier = macroContext.getParameter(PARAM_ID, null);
    final boolean hasIdentifier = StringUtils.isNotBlank(identifier);
    // A missing or blank render-id yields no id attribute at all.
    if (hasIdentifier) {
      content.append(" id=\"").append(
          EncodingUtils.normalizeHtmlElementIdAsHtmlAttributeValue(identifier))
          .append('"');
    }
    final boolean docNameAsHeading = levelManager.isRenderDocNameAsHeading();
    // The locator flag is true when the document name becomes a heading or represents-doc is true;
    // the identifier may be null here.
    HtmlDataAttributes.appendLocatorDataAttributes(content.getBuffer(),
        transcludedDocument.getDocumentId(), identifier, docNameAsHeading
            || macroContext.getParameterAsBoolean(PARAM_REPRESENTSDOC, false));
    content.append(" class=\"")
        .append(
            EncodingUtils.encodeHtmlAttributeValue(
                CSS_PROJECTDOC_TRANSCLUDED_CONTENT)).append('"');
    content.append(">");

    // Heading, table and sections are collected in a copy so that, on the section path, they can
    // be dropped together when nothing renders.
    final Content documentContentClone = content.createCopy();

    if (docNameAsHeading) {
      documentContentClone.setHasAdditionalHeading(true);
      // The document heading sits one level above the target, e.g. target 3 gives a heading of
      // level 2.
      renderHeading(documentContentClone, macroContext, transcludedPageContext,
          transcludedDocument, targetLevel - 1);
      final Integer contentLevel = documentContentClone.getLevel();
      // The copy's tracked level is lowered by one after the heading, e.g. 3 becomes 2; a null
      // level is left alone.
      if (contentLevel != null) {
        documentContentClone.setLevel(contentLevel - 1);
      }
    }

    if (StringUtils.isNotBlank(optionalTable)) {
      // The table markup is appended as given, without encoding, after the heading and before the
      // sections.
      documentContentClone.append(optionalTable);
    }

    // Only the presence of this property matters; its value is never read.
    if (null == transcludedDocument
        .getProperty(DOCUMENT_IS_SHORT_REFERENCE)) {
      // The copy is appended only if at least one section produced non-blank content; otherwise
      // the div stays empty and the heading and table are discarded too.
      if (renderSections(transcludedDocument, macroContext, stopLogger,
          transcludedPageContext, transclusionContext, sectionMacros,
          documentContentClone, idMarkers, levelManager)) {
        content.append(documentContentClone);
      }
    } else {
      // Short-reference documents skip section rendering: the heading and table are followed by
      // the description property's original, unrendered value, if any.
      content.append(documentContentClone);
      // The property key is localized, so the lookup uses the translated name of the description
      // property.
      final String descriptionName =
          i18n.getText("projectdoc.doctype.common.description");
      final DocumentProperty description =
          transcludedDocument.getProperty(descriptionName);
      if (description != null) {
        content.append(description.getOriginalValue());
      }
    }

    // The div is closed on both the section and the short-reference path.
    content.append("</div>");
  }

  private void renderHeading(final Content content,
      final ProjectdocMacroContext macroContext,
      final ConversionContext transcludedPageContext,
      final PropertiesDocument transcludedDocument, final int level) {
    // Both the doctype and name property keys are localized through i18n before the lookup.
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    final String doctype = calcDoctype(transcludedDocument, doctypeName);
    final String documentName =
        calcDocumentName(transcludedPageContext, transcludedDocument);

    final Headings headings = new Headings(macroContext);

    // Numbering is switched on only when the context property resolves to true; false or null
    // leaves the content's number flag as it was.
    final Boolean enableHeadingNumbers =
        getEnableHeadingNumbersProperty(transcludedPageContext);
    if (enableHeadingNumbers != null && enableHeadingNumbers.booleanValue()) {
      content.setHasNumber(true);
    }

    final String baseUrl = bootstrapManager.getWebAppContextPath();
    // A link target exists only when render-heading-as-link is true: web app context path plus the
    // document's URL path; otherwise null.
    final String url =
        macroContext.getParameterAsBoolean("render-heading-as-link",
            false) ? baseUrl + transcludedDocument.getUrlPath() : null;
    // This path always renders a plain HTML heading, never a step heading.
    final boolean renderingSteps = false;
    final boolean renderAsHtmlHeading = true;
    final Headings.HeadingConfig headingConfig =
        headings.createHeadingConfig(transcludedPageContext,
            transcludedDocument.getProjectdocDocument(), level,
            enableHeadingNumbers, doctype, baseUrl, url, renderingSteps,
            renderAsHtmlHeading);

    // The heading's HTML id is derived from the computed document name within the transcluded page
    // context and is attribute-encoded.
    final HtmlIdContext htmlIdContext =
        new HtmlIdContext(documentName, transcludedPageContext);
    final String htmlId = htmlIdContext.getHtmlId().getHtmlAttributeEncodedHtmlId();
    final HeadingRenderer renderer =
        new HeadingRenderer(i18n, permissionChecker, transcludedPageContext,
            content.getBuffer());

    final boolean insertShortNames =
        ShortReferenceMode.isActive(macroContext);
    // The artificial-document check is made only in short-reference mode; otherwise it is false.
    final boolean isArtificialDocument = insertShortNames
        ? RemappedProjectdocDocument
            .isShortReferenceDocument(transcludedDocument)
        : false;

    // The renderer writes directly into the content's buffer, so the heading lands before anything
    // appended later.
    renderer.renderHeading(level, documentName, htmlId, headingConfig,
        insertShortNames, isArtificialDocument);
  }

  private String calcDoctype(final PropertiesDocument transcludedDocument,
      final String doctypeName) {
    // A missing property or a blank normalized value both yield the fallback doctype name below.
    final DocumentProperty property =
        transcludedDocument.getProperty(doctypeName);
    if (property != null) {
      final String doctype = property.getNormalizedOriginalValue();
      if (StringUtils.isNotBlank(doctype)) {
        return doctype;
      }
    }

    return "no-projectdoc-document";
  }

  private String calcDocumentName(
      final ConversionContext transcludedPageContext,
      final PropertiesDocument transcludedDocument) {
    // The name property is rendered in place through renderAndSet, so the property object itself
    // carries the rendered value afterwards.
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final DocumentProperty nameProperty =
        transcludedDocument.getProperty(nameName);

    final String documentName;
    if (nameProperty != null) {
      final FragmentRenderer fragmentRenderer = FragmentRendererHelper.create(
          spaceAdminCenter, spaceManager, pageManager, xhtmlContent,
          transcludedDocument.getProjectdocDocument(), i18n);
      nameProperty.renderAndSet(transcludedPageContext, fragmentRenderer);

      final String renderedName = nameProperty.getNormalizedRenderedValue();
      // A blank rendered name falls back to the page title, e.g. a name that renders to whitespace
      // yields the title.
      documentName = StringUtils.isNotBlank(renderedName)
          ? renderedName : transcludedDocument.getTitle();
    } else {
      documentName = transcludedDocument.getTitle();
    }

    // A null title becomes an empty string, so callers never receive null.
    if (documentName == null) {
      return "";
    }
    return documentName;
  }

  @CheckForNull
  private static Boolean getEnableHeadingNumbersProperty(
      final ConversionContext context) {
    // Accepts a Boolean or a String; a string goes through Boolean.valueOf, so "TRUE" gives true
    // and any other text gives false, while other types or an absent property give null.
    final Object instance =
        context.getProperty(Headings.ENABLE_HEADING_NUMBERS.getContextKey());
    if (instance instanceof Boolean) {
      return (Boolean) instance;
    } else if (instance instanceof String) {
      return Boolean.valueOf((String) instance);
    }

    return null;
  }

  /**
   * Adds the sections defined by the {@code sectionMacros} to the
   * {@code contentBuffer}.
   *
   * @param transcludedDocument the document that defines the sections to
   *          transclude.
   * @param macroContext the context of the transcluding macro.
   * @param stopLogger the logger that can be used to track runtime.
   * @param transcludedPageContext the conversion context of the transcluded
   *          page.
   * @param transclusionContext the transclusion context.
   * @param sectionMacros the macro definitions for the sections to transclude.
   * @param contentBuffer the contents to extend.
   * @param ids The set of markers for permanent HTML anchors.
   * @param levelManager the manager that applies the heading level and sequence
   *          information.
   * @return {@code true} if the at least one section fragment was determined;
   *         {@code false} if only empty fragments or no fragment at all were
   *         found.
   */
  public boolean renderSections(
      final PropertiesDocument transcludedDocument,
      final ProjectdocMacroContext macroContext,
      final CrudeStopWatchLogger stopLogger,
      final ConversionContext transcludedPageContext,
      final TransclusionContext transclusionContext,
      final TranscludedMacroDefinitions sectionMacros, final Content contentBuffer,
      final TransclusionMarkers ids,
      final TranscludingSectionLevelSupport levelManager) {
    // Set as soon as any macro renders non-blank content, even if placeholder replacement later
    // leaves a blank value that is not appended.
    boolean addedAtLeastOneSection = false;

    if (stopLogger.isDebugEnabled()) {
      stopLogger.logDebug("  -> Processing macros ...");
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Rendering sections with Level Manager (" + levelManager
          + ") ...");
    }

    // Stays true across macros that render blank, so the suppression decision keeps treating the
    // first non-empty section as the first one.
    boolean firstSection = true;

    for (final TranscludedMacroDefinition sectionMacro : sectionMacros) {
      if (stopLogger.isDebugEnabled()) {
        stopLogger.logDebug("    -> Processing macro " + sectionMacro.getName()
            + " ...");
      }

      // Each macro gets its own conversion context, copied from the one stored with the macro and
      // carrying its definition, so sections share no context state.
      final CopyConversionContextHelper copyContextHelper =
          CopyConversionContextHelper
              .createFromContext(sectionMacro.getConversionContext());

      final ConversionContext transcludedPageContextForMacro =
          TranscludedSectionLevelSupport.createConversionContextWithMacro(
              copyContextHelper, sectionMacro.getMacroDefinition());

      final boolean suppressHeading =
          levelManager.suppressFirstSection(firstSection);
      final TranscludedSectionLevelSupport transcludedLevelManager =
          levelManager.createTranscludedSection(
              transcludedPageContextForMacro, sectionMacro, ids,
              suppressHeading);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Rendering sections in context ("
            + transcludedLevelManager + ") ...");
      }

      // Rendering uses a copy of the macro's transclusion context bound to the new context;
      // placeholder replacement below uses the macro's original context.
      final TransclusionContext currentTransclusionContext =
          TransclusionContextCopyHelper
              .copy(transcludedPageContextForMacro,
                  sectionMacro.getTransclusionContext());
      final String content = renderFragment(transcludedDocument,
          currentTransclusionContext, macroContext, transcludedLevelManager);
      if (stopLogger.isDebugEnabled()) {
        stopLogger.logDebug("    -> Rendered macro content of macro "
            + sectionMacro.getName() + ".");
      }

      // Blank rendered content is skipped entirely and does not end the first-section state.
      if (StringUtils.isNotBlank(content)) {
        addedAtLeastOneSection = true;
        firstSection = false;
        final TransclusionContext sectionTransclusionContext =
            sectionMacro.getTransclusionContext();
        final String replacement =
            sectionTransclusionContext.replacePlaceholders(content);
        if (stopLogger.isDebugEnabled()) {
          stopLogger.logDebug("    -> Replaced placeholders of macro "
              + sectionMacro.getName() + ".");
        }
        // A second blank check runs after replacement, since placeholders may have produced empty
        // markup.
        if (!EmptyPageBodyHelper.isBlankValue(replacement)) {
          contentBuffer.append(replacement);
        }
        if (stopLogger.isDebugEnabled()) {
          stopLogger.logDebug("    -> Processed macro "
              + sectionMacro.getName() + ".");
        }
      }
    }
    return addedAtLeastOneSection;
  }

  private String renderFragment(final PropertiesDocument transcludedDocument,
      final TransclusionContext transclusionContext,
      final ProjectdocMacroContext macroContext,
      final TranscludedSectionLevelSupport transcludedLevelManager) {
    // The transcluded level manager decides between rendering the section with its title and body
    // or the body alone.
    final boolean renderHeading = transcludedLevelManager.isRenderHeading();

    if (renderHeading) {
      return renderTitleWithBody(transcludedDocument, transclusionContext,
          macroContext, transcludedLevelManager);
    }
    return renderBody(transcludedDocument, transclusionContext, macroContext,
        transcludedLevelManager);
  }

  private String renderTitleWithBody(
      final PropertiesDocument transcludedDocument,
      final TransclusionContext transclusionContext,
      final ProjectdocMacroContext macroContext,
      final TranscludedSectionLevelSupport transcludedLevelManager) {
    try {
      // The navigator comes from the level manager's page context; if it is absent, the fetch
      // throws a NullPointerException, which is caught below and leads to body rendering.
      final ConversionContext transcludedContext =
          transcludedLevelManager.getTranscludedPageContext();
      final IntraPageNavigator navigator = (IntraPageNavigator) transcludedContext
          .getProperty(JSoupIntraPageNavigator.KEY);
      final Element macroBody = navigator.fetchClonedFragmentBy(
          transcludedLevelManager.getMacro().getMacroDefinition());
      // When no element matches the macro definition, a warning is logged and the body-only path
      // is tried instead.
      if (macroBody == null) {
        if (LOG.isWarnEnabled()) {
          logMissingMacroBody(transcludedLevelManager);
        }
        return renderBody(transcludedDocument, transclusionContext,
            macroContext, transcludedLevelManager);
      }

      // calc level correction
      int levelCorrector = transcludedLevelManager.calcCorrectedLevel();

      // If the macro itself shows its top-level title, that setting is overwritten with the
      // heading flag; otherwise, when a heading is rendered, the correction drops by one, e.g. 2
      // becomes 1.
      final MacroDefinitionDocument macroDefinition =
          new MacroDefinitionDocument(macroBody);
      if (macroDefinition.isShowTopLevelSectionTitle()) {
        macroDefinition.showTopLevelSectionTitle(
            String.valueOf(transcludedLevelManager.isRenderHeading()));
      } else {
        if (transcludedLevelManager.isRenderHeading()) {
          levelCorrector--;
        }
      }

      return moveContent(transclusionContext, macroContext,
          transcludedLevelManager, macroDefinition, levelCorrector);
    } catch (final RuntimeException | XhtmlException
        | XMLStreamException exception) {
      // Any runtime, XHTML or stream failure falls back to body-only rendering of the same macro.
      return renderBody(transcludedDocument, transclusionContext, macroContext,
          transcludedLevelManager);
    }
  }

  private static void logMissingMacroBody(
      final TranscludedSectionLevelSupport transcludedLevelManager) {
    // The warning names the macro id when the macro has one, otherwise a generic message is
    // logged.
    final Optional<MacroId> macroIdentifier =
        transcludedLevelManager.getMacro().getMacroIdentifier();
    if (macroIdentifier.isPresent()) {
      LOG.warn("Cannot fetch macro '{}' from page for transclusion.",
          macroIdentifier.get().getId());
    } else {
      LOG.warn("Cannot fetch macro without identifier from page for "
          + "transclusion.");
    }
  }

  private String renderBody(final PropertiesDocument transcludedDocument,
      final TransclusionContext transclusionContext,
      final ProjectdocMacroContext macroContext,
      final TranscludedSectionLevelSupport transcludedLevelManager) {
    // Unlike the title path, the navigator is read from the macro's own conversion context rather
    // than the level manager's page context.
    final TranscludedMacroDefinition confluenceMacro =
        transcludedLevelManager.getMacro();
    final ConversionContext transcludedContext =
        confluenceMacro.getConversionContext();
    final IntraPageNavigator navigator = (IntraPageNavigator) transcludedContext
        .getProperty(JSoupIntraPageNavigator.KEY);
    final Element jsoupMacro = navigator
        .fetchClonedFragmentBy(confluenceMacro.getMacroDefinition());

    if (jsoupMacro != null) {
      try {
        // When suppressTitleOverrule is true the base rises by one, e.g. a correction of 2 becomes
        // 3; otherwise the correction is used as is.
        int levelCorrector = transcludedLevelManager.calcCorrectedLevel();
        final int base;
        if (transcludedLevelManager.suppressTitleOverrule()) {
          base = levelCorrector + 1;
        } else {
          base = levelCorrector;
        }
        final MacroDefinitionDocument macroDefinition =
            new MacroDefinitionDocument(jsoupMacro);
        // The body path always hides the macro's top-level section title.
        macroDefinition.showTopLevelSectionTitle("false");
  
        return moveContent(transclusionContext, macroContext,
            transcludedLevelManager, macroDefinition, base);
      } catch (final Exception e) {
        // On any failure the error is logged with its stack trace, and the unmoved element, with
        // template buttons removed, is rendered from its outer HTML in the level manager's page
        // context.
        if (LOG.isErrorEnabled()) {
          LOG.error("Cannot render body for document "
              + transcludedDocument.getDocumentId() + ": " + e.getMessage(),
              e);
        }
  
        normalizeContent(macroContext, jsoupMacro);
        final String body = jsoupMacro.outerHtml();
  
        return renderToView(body, transcludedLevelManager.getTranscludedPageContext());
      }
    }

    // Without a matching element the result is an empty string, which renderSections treats as a
    // section that produced nothing.
    LOG.error("Cannot find macro body for document "
        + transcludedDocument.getDocumentId());
    return "";
  }

  private String renderToView(final String body,
      final ConversionContext conversionContext) {
    try {
      // If rendering throws, the body is returned unchanged, on the assumption that it is already
      // view HTML.
      return xhtmlContent.render(body, conversionContext);
    } catch (final Exception e) {
      LOG.warn("Cannot render body, assuming already rendered.");
      return body;
    }
  }

  private void normalizeContent(final ProjectdocMacroContext macroContext,
      final Element content) {
    // A null element is ignored; otherwise template buttons are removed unless the macro parameter
    // is false.
    if (content != null) {
      final boolean removeTemplateButtons = macroContext
          .getParameterAsBoolean(PARAM_REMOVE_TEMPLATE_BUTTONS, true);
      if (removeTemplateButtons) {
        ButtonRemover.removeTemplateButtons(content);
      }
    }
  }

  private void normalizeContent(final ProjectdocMacroContext macroContext,
      final MacroDefinitionDocument content) {
    // Normalizes the macro element held by the document.
    normalizeContent(macroContext, content.getMacroElement());
  }

  /**
   * Moves the sections of the macro definition to the corrected heading level
   * and renders the result to XHTML.
   *
   * @param transclusionContext the transclusion context
   * @param macroContext the context of the transcluding macro.
   * @param transcludedLevelManager the level support of the transcluded
   *          section.
   * @param macroDefinition the macro definition to be copied from the
   *          transcluded page and rendered to XHTML.
   * @param levelCorrector the level correction applied to the sections.
   * @return the rendered content.
   * @throws XhtmlException if the content cannot be rendered.
   * @throws XMLStreamException if the content cannot be serialized.
   */
  public String moveContent(final TransclusionContext transclusionContext,
      final ProjectdocMacroContext macroContext,
      final TranscludedSectionLevelSupport transcludedLevelManager,
      final MacroDefinitionDocument macroDefinition, final int levelCorrector)
      throws XhtmlException, XMLStreamException {
    // A fresh conversion context from the level manager is both the one rendered with and the one
    // whose properties are changed below.
    final ConversionContext transcludedPageContext =
        transcludedLevelManager.createConversionContext();
    // The navigator from the transclusion context's conversion context is kept so it can be
    // written back after rendering.
    final IntraPageNavigator navigator =
        (IntraPageNavigator) transclusionContext.getConversionContext()
            .getProperty(JSoupIntraPageNavigator.KEY);
    // The mover works on a copy, so its changes never reach the caller's transclusion context.
    final TransclusionContext copyTransclusionContext =
        TransclusionContextCopyHelper.copy(transclusionContext);
    final SectionMoverStorageFormatDocument mover =
        new SectionMoverStorageFormatDocument(macroContext, navigator,
            copyTransclusionContext, levelCorrector,
            transcludedLevelManager);
    // Headings are shifted by levelCorrector first; template buttons are removed from the moved
    // fragment afterwards.
    final MacroDefinitionDocument updatedFragment = mover.update(macroDefinition);
    normalizeContent(macroContext, updatedFragment);

    // During rendering, the navigator property points at the updated fragment, so lookups from
    // inner macros find the moved elements.
    transcludedPageContext.setProperty(JSoupIntraPageNavigator.KEY,
        new JSoupIntraPageNavigator(updatedFragment.getMacroElement()));

    // The show-title property is set to null before this fragment is rendered.
    transcludedPageContext.setProperty("de.cytetix.projectdoc.show-title",
        null);

    // The updated fragment is serialized to storage-format XML, which is what the XHTML handler
    // renders.
    final String storageFragmentXml = updatedFragment.toXmlString();
    final String content =
        xhtmlContent.render(storageFragmentXml, transcludedPageContext);
    // After rendering, the property on the same page context is set to the navigator read from the
    // transclusion context; if render throws, this step does not run and the exception passes to
    // the caller.
    transcludedPageContext.setProperty(JSoupIntraPageNavigator.KEY,
        navigator);

    return content;
  }
}
