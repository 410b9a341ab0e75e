/*
 * Turns a table in the macro's rich-text body into a rendered tour. It checks that the body holds
 * a table, reads the macro parameters, and builds a macro context and a property path context. It
 * then configures one TourBuilder that a TableParser fills from the body's rows before the builder
 * renders the result. A body without a table gets a help page. A missing content entity, a
 * recursive property path and runtime parse failures each come back as error markup instead of an
 * exception.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.tour;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.TableHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContextCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.util.Translation;

import java.util.Locale;
import java.util.Map;

/**
 * Renders a tour from the table in the macro body.
 */
public class DisplayTourMacro
        extends LicenseMacro
{
  // ********************************* Constants *********************************

  public static final String MACRO_NAME = "projectdoc-tour-macro";

  /**
   * Parameter keys; boolean ones read in licensedExecute default to "false" when absent.
   */
  public static final String PARAM_RENDER_COUNTER_COLUMN = "render-counter-column";

  public static final String PARAM_REPLACE_TITLE_WITH_NAME = "replace-title-with-name";

  public static final String PARAM_REPLACE_PROPERTY_NAME = "replace-property-name";

  public static final String PARAM_HEADER_TRANSLATIONS = "header-translations";

  /**
   * Names the property whose column supplies each row's reference link; it is handed to
   * TableParser rather than to the builder.
   */
  public static final String PARAM_MARKER_COLUMN_PROPERTY_NAME = "marker-column-property-name";

  /**
   * Passed as a raw string to the builder through withChildPageReferenceColumn; null when the
   * parameter is missing.
   */
  public static final String PARAM_CHILD_PAGE_REFERENCE_COLUMN = "child-page-reference-column";

  public static final String PARAM_RENDER_AS_DL = "render-as-definition-list";

  public static final String PARAM_STYLE_CLASS = "style-class";

  public static final String PARAM_SUPPRESS_TABLE_HEADING = "suppress-table-heading";

  public static final String PARAM_RENDER_INDEX = "render-index";

  public static final String PARAM_RENDER_INDEX_ACCESS_PANEL = "render-index-access-panel";

  // ****************************** Members **************************************

  private final ProjectdocUser user;

  private final BootstrapManager bootstrapManager;

  private final SettingsManager settingsManager;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final ProjectdocDocumentService storeService;

  /**
   * Shared by the property fetcher and the builder, so both resolve document content through the
   * same handler.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  private final SpaceAdminCenter spaceAdminCenter;

  private final CreatorService creatorService;

  // ****************************** Constructor **********************************

  public DisplayTourMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final SettingsManager settingsManager, final SpaceManager spaceManager,
      final PageManager pageManager,
      final ProjectdocDocumentService storeService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final SpaceAdminCenter spaceAdminCenter, final CreatorService creatorService)
  {
    super(core);

    this.user = user;
    this.bootstrapManager = bootstrapManager;
    this.settingsManager = settingsManager;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.storeService = storeService;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.spaceAdminCenter =  spaceAdminCenter;
    this.creatorService = creatorService;
  }

  // ****************************** Inherited Methods ****************************

  public BodyType getBodyType()
  {
    // Rich text means the body arrives as XHTML, which TableParser reads with jsoup.
    return BodyType.RICH_TEXT;
  }

  public OutputType getOutputType()
  {
    return OutputType.BLOCK;
  }

  /**
   * Every exit returns markup; parse and recursion failures are caught here and rendered as error
   * blocks rather than thrown.
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    final Locale locale = user.fetchLocale();
    final I18NBean i18n = user.createI18n(locale);

    // A plain substring test is enough to reject a missing or table-less body early. Any body
    // containing "<table" passes, and a body without a tbody later simply yields no rows.
    if (body == null || !body.contains("<table"))
    {
      return renderHelpAndErrorPage(i18n);
    }

    final boolean renderCounterColumn = MacroUtils.getParameterAsBoolean(parameters,
            PARAM_RENDER_COUNTER_COLUMN, "false");
    final boolean replaceTitleWithName = MacroUtils.getParameterAsBoolean(parameters,
            PARAM_REPLACE_TITLE_WITH_NAME, "false");
    final String replacePropertyName = MacroUtils.getParameter(parameters,
            PARAM_REPLACE_PROPERTY_NAME, null);
    final boolean renderNoHitsAsBlank = MacroUtils.getParameterAsBoolean(parameters,
            "render-no-hits-as-blank", "false");
    final String renderNoHitsAsBlankText = MacroUtils.getParameter(
            parameters, "render-no-hits-as-blank-text", null);
    final String text = MacroUtils.getParameter(parameters, PARAM_HEADER_TRANSLATIONS,
            null);
    final String childPageReferenceColumn = MacroUtils.getParameter(parameters,
        PARAM_CHILD_PAGE_REFERENCE_COLUMN, null);
    // The header-translations text is parsed once here and given to the builder; a null parameter
    // is passed through to Translation.fromString as is.
    final Translation translation = Translation.fromString(text);

    final ContentEntityObject entity = context.getEntity();
    // Without a content entity the builder has no document to attach to; the message key reports
    // this as a context where no preview is possible.
    if (entity == null)
    {
      return RenderUtils.blockError(
          i18n.getText("projectdoc.macros.tour.error.noPreviewInThisContext"),
          "");
    }

    final ProjectdocMacroContextCreator projectdocMacroContextCreator =
        new ProjectdocMacroContextCreator(spaceAdminCenter, storeService, featuresService);
    final ProjectdocMacroContext macroContext =
        projectdocMacroContextCreator.createProjectdocMacroContext(parameters,
            body, context);

    // Both the fetcher and the path context are built per call, so state kept by the stateful
    // fetcher does not leak between renders.
    final StatefulDocumentPropertyFetcher propertyFetcher =
            new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
                    pageManager, xhtmlContentNoMetrics, i18n);
    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
            creatorService, spaceAdminCenter, spaceManager, pageManager);

    // Each with-call returns the builder, so the settings chain. All of them are set before the
    // parser starts adding rows, because the parser only appends to this same instance.
    final TourBuilder builder = new TourBuilder(user, locale, i18n,
            bootstrapManager, spaceAdminCenter, spaceManager, pageManager, storeService,
            xhtmlContentNoMetrics, translation, macroContext, pathContext)
        .withRenderTableColumn(renderCounterColumn)
        .withReplaceTitleWithName(replaceTitleWithName)
        .withReplacePropertyName(replacePropertyName)
        .withRenderNoHitsAsBlank(renderNoHitsAsBlank)
        .withRenderNoHitsAsBlankText(renderNoHitsAsBlankText)
        .withChildPageReferenceColumn(childPageReferenceColumn)
        .with(entity).withSpaceKey(context.getSpaceKey());

    final String markerColumnPropertyName = MacroUtils.getParameter(parameters,
        PARAM_MARKER_COLUMN_PROPERTY_NAME, null);

    final Settings settings = settingsManager.getGlobalSettings();
    // The parser keeps a reference to the builder and writes the header columns and rows straight
    // into it.
    final TableParser parser = new TableParser(settings, markerColumnPropertyName,
        builder);

    try
    {
      // Must run before createContent, since parsing is what initializes the builder's columns and
      // adds its rows.
      parser.parse(body);

      final boolean renderAsDefinitionList = MacroUtils.getParameterAsBoolean(
              parameters, PARAM_RENDER_AS_DL, "false");
      // Derived from the style-class parameter; an absent parameter passes null to
      // TableHelper.calcCssInfo.
      final TableHelper.CssInfo cssInfo = calcCssInfo(parameters);
      final String renderedBody = builder.createContent(renderAsDefinitionList,
              cssInfo);
      return renderedBody;
    }
    catch (final PropertyPathRecursionException e)
    {
      // Raised when resolving a reference reaches a document already on the transclusion path; the
      // page names the offending document by id.
      final String errorMessage =
          TransclusionPathTracker.renderRecursiveTransclusionErrorPage(
              bootstrapManager, pageManager, i18n, context, e.getOffendingDocumentId());
      return errorMessage;
    }
    catch (final RuntimeException e)
    {
      final String errorMessage;
      // In preview output, a runtime failure is reported with a fixed message about macros inside
      // the table. Otherwise the exception text is shown, HTML-encoded so it cannot inject markup
      // into the page.
      if (ConversionContextOutputType.PREVIEW.value()
          .equals(context.getPageContext().getOutputType()))
      {
        errorMessage =
            RenderUtils.blockError(i18n.getText(
                "projectdoc.macros.tour.error.noPreviewWithMacrosInside"), "");
      }
      else
      {
        final String message = e.getMessage();
        errorMessage =
            RenderUtils.blockError(i18n.getText("projectdoc.macros.tour.error.cannotParseHtmlBody",
                new String[] {EncodingUtils.htmlEncode(message)}), "");
      }
      return errorMessage;
    }
  }

  /**
   * Reads the style-class parameter, defaulting to null, and delegates the conversion to
   * TableHelper.
   */
  private TableHelper.CssInfo calcCssInfo(final Map<String, String> parameters) {
    final String rawCssClass = MacroUtils.getParameter(parameters, PARAM_STYLE_CLASS,
            null);
    final TableHelper.CssInfo cssInfo = TableHelper.calcCssInfo(rawCssClass);
    return cssInfo;
  }

  // **************************** Helper Methods *********************************

  private static String renderHelpAndErrorPage(final I18NBean i18n)
  {
    final String title = i18n.getText("projectdoc.macros.tour.error.nobody.title");
    final String summary = i18n.getText("projectdoc.macros.tour.error.nobody.summary");
    final String contents = i18n.getText("projectdoc.macros.tour.error.nobody.contents");
    final String ref = i18n.getText("projectdoc.macros.tour.error.nobody.ref");
    return MessageRenderer.renderHelpAndErrorPage(title, summary, contents, ref);
  }
}
