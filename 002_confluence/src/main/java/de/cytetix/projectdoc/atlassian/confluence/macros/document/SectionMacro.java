/*
 * Renders this macro's section as HTML. createParameters hands the base class a
 * SectionContentRenderContext, and its renderBody fills the output buffer. An untitled section
 * writes its body unchanged, or an encoded no-content paragraph when the body counts as empty. A
 * titled section may be rendered entirely by a delegate of the current document. Otherwise it is
 * written as a div that opens with a heading (or, when the title is hidden, just an anchor span),
 * followed by intro text, the body with optional placeholder replacement, and extro text. Whether
 * the heading sits inside a steps macro is decided from the macro definition found in the
 * conversion context.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.user.GroupManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.DelegationDocumentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.HeadingRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.css.CssClasses;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a section with an optional title and the body of the macro.
 */
public class SectionMacro extends ContentMarkerMacro {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(SectionMacro.class);

  // --- constants ------------------------------------------------------------

  /**
   * The name of the macro.
   */
  public static final String MACRO_NAME = "projectdoc-section";

  /**
   * The parameter key used to retrieve the level of the section.
   */
  public static final String PARAM_LEVEL = "level";

  /**
   * The parameter key used to retrieve the delegate for this section.
   */
  public static final String PARAM_DELEGATE = "delegate";

  /**
   * Indicates whether the title of the section should be shown or not.
   */
  public static final String PARAM_SHOW_TITLE = "show-title";

  /**
   * The introductory text for the section.
   */
  public static final String PARAM_INTRO = "intro-text";

  /**
   * The extro text for the section.
   */
  public static final String PARAM_EXTRO = "extro-text";

  /**
   * The parameter key used to store the text to insert in case no content was
   * found.
   */
  private static final String PARAM_NO_CONTENT_TEXT = "no-content-text";

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  /**
   * Kept here as well as passed to the superclass, because the delegation renderer, the heading
   * config and the heading link all need its web-app context path.
   */
  private final BootstrapManager bootstrapManager;

  private final XhtmlContentHandler xhtmlContentNoMetrics;

  private final SpaceManager spaceManager;

  /**
   * Used only to require the section-box web resource when the section's CSS class asks for it.
   */
  private final PageBuilderService pageBuilderService;

  // ********************************* Methods ********************************

  // --- macro ----------------------------------------------------------------

  /**
   * Constructor.
   */
  public SectionMacro(final CoreMacroServices core, final ProjectdocUser user,
      final ProjectdocDocumentService projectdocService,
      final PermissionManager permissionManager,
      final GroupManager groupManager, final SettingsManager settingsManager,
      final PageManager pageManager, final AttachmentManager attachmentManager,
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final SpaceManager spaceManager,
      final PageBuilderService pageBuilderService) {
    super(core, user, projectdocService, permissionManager, groupManager,
        bootstrapManager, settingsManager);
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.bootstrapManager = bootstrapManager;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.spaceManager = spaceManager;
    this.pageBuilderService = pageBuilderService;
  }

  // --- ContentRenderContext -------------------------------------------------

  private class SectionContentRenderContext extends ContentRenderContext {
    /**
     * The parameters as map passed to the macro.
     */
    private final Map<String, String> parameters;

    /**
     * Constructor.
     *
     * @param parameters the parameters passed to the macro.
     * @param body the body passed to the macro.
     * @param context the conversion context.
     * @param console to access the <acronym title="administration
     *          console">admin console</acronym>.
     */
    protected SectionContentRenderContext(final Map<String, String> parameters,
        final String body, final ConversionContext context,
        final SpaceAdminConsole console) {
      super(parameters, body, context, console);
      this.parameters = parameters;

      // A macro context is built here only so Headings.copyHeadingInfo can pair it with the
      // conversion context before any rendering happens; the macro context itself is not kept.
      final ProjectdocMacroContext macroContext =
          createMacroContext(parameters, body, context);
      Headings.copyHeadingInfo(macroContext, context);
    }

    /**
     * Returns true when a delegate rendered the section, when the wrapper div was written, or when
     * only no-content text was written. Returns false when an untitled body was appended as is, or
     * when nothing was written.
     */
    @Override
    protected boolean renderBody(final ProjectdocMacroContext macroContext,
        final I18NBean i18n, final ProjectdocDocumentFacade document,
        final StringBuilder buffer,
        final HtmlIdContext.PageElementLocation pageElementLocation) {
      // Both flags default to false and are handed to the empty-body helper, which decides whether
      // the body counts as empty for the rest of the method.
      final boolean ignoreTemplateButtons =
          getParameterAsBoolean(parameters, "ignore-template-buttons", "false");
      final boolean ignoreElements =
          getParameterAsBoolean(parameters, "ignore-elements", "false");
      final EmptyPageBodyHelper emptyHelper =
          EmptyPageBodyHelper.createIgnore(ignoreTemplateButtons, ignoreElements);
      final boolean bodyIsEmpty = emptyHelper.isEmpty(body);

      // Untitled sections get no wrapper div, heading, intro or extro, and false is returned even
      // when the body was appended.
      if (sectionTitle == null) {
        if (bodyIsEmpty) {
          return renderNoContent(buffer);
        } else {
          buffer.append(body);
          return false;
        }
      } else {
        final ConversionContext context = macroContext.getConversionContext();
        final boolean hasDocument = document != null;
        // A delegate on the current document gets the first chance to render the section; if it
        // reports success, nothing else is written.
        if (hasDocument && (document.getDelegate() != null)) {
          final boolean isEnableHeadingNumbers = isEnableHeadingNumbers();
          // The delegate is addressed by the macro's id when one is set, otherwise by the title,
          // and the same string is parsed into transclusion markers.
          final String sectionIdOrTitle = calcSectionTitle();
          final TransclusionMarkers idMarkers =
              TransclusionMarkers.fromString(sectionIdOrTitle);
          final DelegationDocumentRenderer renderer =
              new DelegationDocumentRenderer(bootstrapManager,
                  xhtmlContentNoMetrics, permissionManager, groupManager,
                  spaceManager, pageManager, attachmentManager, user,
                  i18nService, spaceAdminCenter, projectdocService,
                  featuresService, creatorService, parameters, context,
                  macroContext, document.getProjectdocDocument(),
                  sectionIdOrTitle, body, idMarkers, isEnableHeadingNumbers,
                  buffer);
          final boolean bodyRendered = renderer.render();
          if (bodyRendered) {
            return true;
          }
        }
        // An empty titled section is dropped (false) unless no-content text is configured; with
        // such text, the title and that text are still rendered.
        if (bodyIsEmpty) {
          final String noContentText =
              getParameter(parameters, PARAM_NO_CONTENT_TEXT, null);
          if (StringUtils.isBlank(noContentText)) {
            return false;
          }
        }

        // show-title defaults to true; when it is false, the div is opened with level 0 and only
        // an anchor span carries the section's HTML id.
        final boolean showTitle =
            MacroUtils.getParameterAsBoolean(parameters, PARAM_SHOW_TITLE, true);
        final PermissionCheckHelper permissionChecker =
            new PermissionCheckHelper(macroContext, permissionManager,
                groupManager, spaceAdminCenter);
        if (showTitle) {
          final IntraPageNavigator navigator =
              JSoupIntraPageNavigator.fetchFrom(context);

          // The navigator's level for this macro is resolved against the heading starting level
          // read from the conversion context, so nested and top-level sections get matching
          // heading levels.
          final int baseLevel =
              Headings.getHeadingStartingLevel(macroContext.getConversionContext());
          final MacroDesc.MacroLevel macroLevel =
              navigator.calcLevel(parameters, context);
          final int level = macroLevel.toLevel(baseLevel);

          final ConversionContext conversionContext =
              macroContext.getConversionContext();
          final Headings headings = new Headings(macroContext);

          // The document is created to get the page's URL path. When render-heading-as-link is
          // set, the link is the web-app context path followed by that path, e.g. "/wiki" +
          // "/display/S/Page" gives "/wiki/display/S/Page"; otherwise url stays null.
          final ConfluenceDocumentService creator =
              new ConfluenceDocumentCreator(pageManager);
          final ConfluenceDocument confluenceDocument = creator
              .createConfluenceDocument(conversionContext, body);
          final String url =
              macroContext.getParameterAsBoolean("render-heading-as-link",
                  false)
                      ? (bootstrapManager.getWebAppContextPath()
                          + confluenceDocument.getUrlPath())
                      : null;

          // Inside a steps macro the last two heading-config flags become true and false; outside
          // one they become false and true.
          final boolean renderingSteps =
              hasStepsMacroAsParent(navigator, macroContext);
          final Headings.HeadingConfig headingConfig =
              headings.createHeadingConfig(conversionContext,
                  hasDocument ? document.getProjectdocDocument() : null, level,
                  enableHeadingNumbers, doctypeKey,
                  bootstrapManager.getWebAppContextPath(), url,
                  renderingSteps, !renderingSteps);

          // The wrapper div is opened before the heading so the heading sits inside it; the div's
          // classes include projectdoc-section-heading followed by this level.
          renderSectionSuroundingDivStart(buffer, permissionChecker,
              macroContext, level, pageElementLocation, showTitle);

          final HeadingRenderer renderer = new HeadingRenderer(i18n,
              permissionChecker, conversionContext, buffer);
          // The heading uses the encoded HTML id as its anchor, while the wrapper div receives the
          // same id with "-start" appended, so the two elements never share one id.
          final String normalizedHtmlAnchor =
              pageElementLocation.getHtmlAttributeEncodedHtmlId();
          renderer.renderHeading(level, sectionTitle, normalizedHtmlAnchor,
              headingConfig, tags, false, false);
        } else {
          // Level 0 in the div's class marks a section whose title is hidden.
          renderSectionSuroundingDivStart(buffer, permissionChecker,
              macroContext, 0, pageElementLocation, showTitle);

          final String normalizedHtmlAnchor =
              pageElementLocation.getHtmlAttributeEncodedHtmlId();
          renderAnchor(buffer, normalizedHtmlAnchor);
        }

        // Both branches above open the div, and both reach the closing tag here, so the markup
        // stays balanced.
        renderContent(macroContext, i18n, document, buffer, bodyIsEmpty);

        renderSectionSuroundingDivEnd(buffer);
        // The guard avoids turning the whole buffer into a string unless debug logging is on.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Content is now: " + buffer);
        }

        return true;
      }
    }

    /**
     * Emits a span carrying anchor-macro classes and data attributes with the given id, so the
     * section remains addressable when its title is hidden.
     */
    private void renderAnchor(final StringBuilder buffer, final String id) {
      buffer.append(
          "<span class=\"confluence-anchor-link conf-macro output-inline\" id=\"")
          .append(id)
          .append(
              "\" data-hasbody=\"false\" data-macro-name=\"anchor\"> </span>");
    }

    /**
     * Writes the configured no-content text HTML-encoded inside a paragraph and returns true;
     * missing or blank text writes nothing and returns false.
     */
    protected boolean renderNoContent(final StringBuilder buffer) {
      final String noContentText =
          getParameter(parameters, PARAM_NO_CONTENT_TEXT, null);
      if (StringUtils.isNotBlank(noContentText)) {
        surroundTextWithParagraph(buffer, EncodingUtils.htmlEncode(noContentText));
        return true;
      }
      return false;
    }

    /**
     * Prefers the macro's id; a null, empty or whitespace-only id falls back to the section title.
     */
    private String calcSectionTitle() {
      if (StringUtils.isNotBlank(id)) {
        return id;
      }
      return sectionTitle;
    }

    /**
     * An empty body gets only the no-content text, with no intro or extro. Otherwise the intro,
     * the body and the extro are appended in that order; the two texts are HTML-encoded, while the
     * body is written as given.
     */
    private void renderContent(final ProjectdocMacroContext macroContext,
        final I18NBean i18n, final ProjectdocDocumentFacade document,
        final StringBuilder buffer, final boolean bodyIsEmpty) {
      if (bodyIsEmpty) {
        renderNoContent(buffer);
      } else {
        renderText(parameters, buffer, PARAM_INTRO);

        // When the apply-document-properties setting resolves to true, placeholders in the body
        // are replaced using the document's properties, and the result is read from the returned
        // constraint's where clause.
        final boolean applyDocumentProperties =
            macroContext.resolveParameterAsBoolean(SP_APPLY_DOCUMENT_PROPERTIES);

        final String replacedBody;
        if (applyDocumentProperties) {
          final TemplatePlaceholderReplacer replacer = createReplacer(
              macroContext.getConversionContext(), macroContext.getConsole(),
              i18n, document);
          final WhereConstraint bodyReplaced = replacer.execute(body, true);
          replacedBody = bodyReplaced.getWhereClause();
        } else {
          replacedBody = body;
        }

        buffer.append(replacedBody);

        renderText(parameters, buffer, PARAM_EXTRO);
      }
    }

    private void renderSectionSuroundingDivEnd(final StringBuilder buffer) {
      buffer.append("</div>");
    }

    /**
     * Builds the opening div tag in this order: classes, id, data attributes, the empty marker and
     * finally '>'. Each step appends inside the still-open tag, so the order must be kept.
     */
    private void renderSectionSuroundingDivStart(final StringBuilder buffer,
        final PermissionCheckHelper permissionChecker,
        final ProjectdocMacroContext macroContext, final int level,
        final HtmlIdContext.PageElementLocation pageElementLocation,
        final boolean showTitle) {
      buffer.append("<div class=\"");
      // A custom CSS class that contains projectdoc-section-box also requires the section-box web
      // resource for the page, before the class itself is written.
      if (StringUtils.isNotBlank(encodedHtmlAttributeCssClass)) {
        if (encodedHtmlAttributeCssClass
            .contains("projectdoc-section-box")) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Loading resource: "
                + "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence:cytetix-confluence-section-boxes-resources");
          }
          pageBuilderService.assembler().resources()
              .requireWebResource("de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence:cytetix-confluence-section-boxes-resources");
        }
        buffer.append(encodedHtmlAttributeCssClass).append(' ');
      }
      // Sections whose title is hidden get an extra class in addition to any custom one.
      if (!showTitle) {
        buffer
            .append("projectdoc-section-without-title")
            .append(' ');
      }
      // render additional CSS selectors for documentation on the page
      CssClasses.addCssSelectorDoctype(buffer, doctypeKey, false);
      CssClasses.addCssSelectorSpaceKey(buffer, spaceKey, true);
      // Permission-derived CSS selectors from the macro parameters follow, separated by a space.
      buffer.append(' ').append(
          permissionChecker.getNormalizedCssSelectors(macroContext.getParameters()));

      final String normalizedHtmlIdPart =
          pageElementLocation.getHtmlAttributeEncodedHtmlId();
      // For example, level 2 and id "intro" give the classes "... projectdoc-section
      // projectdoc-section-heading2" and id="intro-start".
      buffer
          .append(" projectdoc-section projectdoc-section-heading")
          .append(level).append("\" ").append("id=\"")
          .append(normalizedHtmlIdPart + "-start").append('"');
      pageElementLocation.appendDataAttributes(buffer);
      
      // Runs after the data attributes and before '>', because anything it appends must still land
      // inside the opening tag.
      markAsEmpty(macroContext, buffer);
      
      buffer.append('>');
    }

    /**
     * Looks up the text under the given key and writes it HTML-encoded in a paragraph; missing or
     * blank text writes nothing.
     */
    private void renderText(final Map<String, String> parameters,
        final StringBuilder buffer, final String key) {
      final String text = getParameter(parameters, key, null);
      if (StringUtils.isNotBlank(text)) {
        surroundTextWithParagraph(buffer, EncodingUtils.htmlEncode(text));
      }
    }

    private void surroundTextWithParagraph(final StringBuilder buffer,
        final String text) {
      // Blank text produces no empty paragraph.
      if (StringUtils.isNotBlank(text)) {
        buffer.append("<p>").append(text).append("</p>\n");
      }
    }
  }

  /**
   * Returns the section-specific context, whose renderBody override produces this macro's output.
   */
  @Override
  protected SectionContentRenderContext createParameters(
      final Map<String, String> parameters, final String body,
      final ConversionContext context, final SpaceAdminConsole console) {
    return new SectionContentRenderContext(parameters, body, context, console);
  }

  // --- helper ---------------------------------------------------------------

  private static boolean hasStepsMacroAsParent(
      final IntraPageNavigator navigator,
      final ProjectdocMacroContext macroContext) {
    // Without a locator (no macro definition in the context, or one that could not be read), the
    // section is treated as outside a steps macro; otherwise the navigator checks for a
    // projectdoc-steps-macro parent.
    final MacroLocator locator = fetchMacroLocator(macroContext);
    if (locator != null) {
      final boolean hasStepsMacroAsParent = navigator.hasParent(locator,
          "projectdoc-steps-macro");
      return hasStepsMacroAsParent;
    } else {
      return false;
    }
  }

  /**
   * Reads the macroDefinition property from the conversion context and returns null when it is
   * absent. Any runtime failure, such as a failing cast, is logged as a warning and also yields
   * null, so rendering carries on without parent information.
   */
  @CheckForNull
  private static MacroLocator fetchMacroLocator(
      final ProjectdocMacroContext macroContext) {
    try {
      final MacroDefinition macroDefinition =
          (MacroDefinition) macroContext.getConversionContext()
              .getProperty("macroDefinition");
      if (macroDefinition == null) {
        return null;
      } else {
        final MacroLocator locator = MacroLocator.from(macroDefinition);
        return locator;
      }
    } catch (final RuntimeException e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot fetch macro definition! Unable to locate "
            + "parent macros: {}", e.getMessage());
      }
      return null;
    }
  }
}
