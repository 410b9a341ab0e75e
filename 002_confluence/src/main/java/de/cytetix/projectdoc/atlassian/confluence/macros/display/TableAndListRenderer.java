/*
 * Renders projectdoc query results either as lists or as tables and sections. The choice rests on
 * the "render-mode" parameter and on how many properties the query selects. createContent handles
 * a whole result set, while createVerticalContent and createIntro handle one transcluded document;
 * private helpers build the section controller and the vertical table. The constructor builds a
 * path context that every list helper receives, and a macro context creator used while rendering
 * result sets. Several methods write flags into the caller's parameter map before delegating, so
 * that map must be mutable and is changed by rendering.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionBox;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayListHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplaySectionContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayTableContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.DocumentVerticalTableRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.TableHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ListRenderTemplates;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContextCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.sections.TransclusionContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no per-call state in fields: every field is final and set in the constructor, and each
 * rendering call builds its own helpers.
 */
public class TableAndListRenderer
{
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final AttachmentManager attachmentManager;
  private final XhtmlContentHandler xhtmlContent;
  private final PermissionManager permissionManager;
  private final BootstrapManager bootstrapManager;
  private final SpaceAdminCenter spaceAdminCenter;
  private final ProjectdocDocumentService storeService;
  private final FeaturesService featuresService;
  private final CreatorService creatorService;
  private final GroupManager groupManager;
  /**
   * Creates the projectdoc macro context from the parameters, conversion context and space console
   * for createContent and createRenderer.
   */
  private final ProjectdocMacroContextCreator projectdocMacroContextCreator;
  private final ProjectdocUser user;
  private final I18nService i18nService;
  private final PropertiesDocumentCreator creator;
  /**
   * Bundles the services needed to resolve selected property paths; it is handed to every
   * DisplayListHelper this class creates.
   */
  private final SelectedPropertyPath.PathContext pathContext;

  public TableAndListRenderer(SpaceManager spaceManager,
      PageManager pageManager, AttachmentManager attachmentManager,
      XhtmlContentHandler xhtmlContent, PermissionManager permissionManager,
      BootstrapManager bootstrapManager, SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService storeService, FeaturesService featuresService,
      CreatorService creatorService, GroupManager groupManager,
      ProjectdocUser user, I18nService i18nService,
      PropertiesDocumentCreator creator)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.xhtmlContent = xhtmlContent;
    this.permissionManager = permissionManager;
    this.bootstrapManager = bootstrapManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.storeService = storeService;
    this.featuresService = featuresService;
    this.creatorService = creatorService;
    this.groupManager = groupManager;
    this.user = user;
    this.i18nService = i18nService;
    this.creator = creator;

    // This I18NBean is created once for the property fetcher, so lookups made through pathContext
    // use it rather than the I18NBean passed into a rendering call.
    final I18NBean i18n = i18nService.createI18n();
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContent, i18n);
    this.pathContext = new SelectedPropertyPath.PathContext(storeService,
        propertyFetcher, creator, spaceAdminCenter, spaceManager, pageManager);
    this.projectdocMacroContextCreator =
        new ProjectdocMacroContextCreator(spaceAdminCenter, storeService,
            this.featuresService);
  }

  /**
   * Renders a full result set. It returns the no-hits message when the chosen helper yields blank
   * content. It returns a block error naming the render mode when an IllegalArgumentException
   * escapes rendering.
   */
  public String createContent(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final Query query, final List<PropertiesDocument> result)
  {
    // Not final because later branches replace it; the catch block reports whatever value it holds
    // at that moment, which may already be the result of handleRenderMode.
    String renderModeStr =
        MacroUtils.getParameter(parameters, "render-mode", "");
    try
    {
      final boolean isListRenderMode =
          DisplayContentHelper.PropertiesRenderMode.isListRenderMode(
              renderModeStr);

      // The number of selected properties decides whether a list is possible, since list rendering
      // takes at most two of them.
      final int columnCount = query.getSelect().size();
      final SpaceAdminConsole console =
          spaceAdminCenter.ensureConsoleFor(conversionContext);
      final ProjectdocMacroContext macroContext =
          projectdocMacroContextCreator.createProjectdocMacroContext(
              parameters, conversionContext, console);

      final String content;
      // List rendering needs a nonblank list mode and one or two selected properties. For example,
      // a list mode with three selected properties falls through to the else branch.
      if (StringUtils.isNotBlank(renderModeStr) && columnCount > 0
          && columnCount <= 2 && isListRenderMode)
      {
        final DisplayListHelper renderer =
            new DisplayListHelper(spaceAdminCenter, creator, bootstrapManager,
                user, i18n, pageManager, storeService, macroContext,
                pathContext);

        renderModeStr =
            TableHelper.handleRenderMode(parameters, renderModeStr);
        // A second selected property switches short descriptions on; with a single property they
        // are explicitly switched off.
        parameters.put("render-short-description",
            columnCount > 1 ? "true" : "false");
        parameters.put("list-type", renderModeStr);

        final List<SelectedProperty> select = query.getSelect();
        // The second template argument is null when only one property is selected.
        final ListRenderTemplates templates =
            ListRenderTemplates.create(select.get(0),
                columnCount > 1 ? select.get(1) : null);
        content = renderer.createContent(parameters, conversionContext, query,
            result, templates);
      }
      else
      {
        // A list mode that cannot be used here, because of zero or more than two columns, is
        // replaced by the empty string before createRenderer resolves it. Any other mode goes
        // through handleRenderMode first.
        if (isListRenderMode)
        {
          renderModeStr = "";
        }
        else
        {
          renderModeStr =
              TableHelper.handleRenderMode(parameters, renderModeStr);
        }
        final DisplayContentHelper renderer = createRenderer(i18n, parameters,
            conversionContext, console, renderModeStr, query);
        content = renderer.createContent(conversionContext, query, result);
      }

      // Blank output from either helper is shown as the no-hits message rather than as an empty
      // macro.
      if (StringUtils.isBlank(content))
      {
        return QueryBuilder.renderNotHits(i18n, parameters);
      }

      // The guard keeps the log message, including the content length, from being built unless
      // debug logging is on.
      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(parameters,
            conversionContext,
            "Rendering of {query} results accomplished. Display table macro "
                + "returns rendered content with a length of "
                + content.length() + " characters.");
      }
      return content;
    }
    catch (IllegalArgumentException e)
    {
      // The render mode comes from a macro parameter, so it is HTML-encoded before it is placed in
      // the error block.
      return RenderUtils.blockError(i18n.getText(
          "projectdoc.query.error.illegalRenderMode",
          new String[] { EncodingUtils.htmlEncode(renderModeStr) }), "");
    }
  }

  /**
   * Picks a horizontal table helper or a section helper from the parsed render mode. An
   * IllegalArgumentException from fromString propagates to createContent, which turns it into the
   * error block.
   */
  private DisplayContentHelper createRenderer(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final SpaceAdminConsole console, final String renderModeString,
      final Query query) throws IllegalArgumentException
  {
    final DisplayContentHelper.PropertiesRenderMode renderMode =
        DisplayContentHelper.PropertiesRenderMode.fromString(parameters,
            renderModeString);

    final String taregtHeadingLevel = String.valueOf(renderMode.getLevel());
    // The key is spelled "taget-heading-level", the same key calcTargetHeadingLevel reads, so both
    // spellings must change together.
    parameters.put("taget-heading-level", taregtHeadingLevel);
    // This macro context is built after the heading level has been stored, from the same parameter
    // map, unlike the one created earlier in createContent.
    final ProjectdocMacroContext macroContext =
        projectdocMacroContextCreator.createProjectdocMacroContext(parameters,
            conversionContext, console);
    final Headings headings = new Headings(macroContext);
    if (renderMode.isHorizontal())
    {
      final DisplayTableContentHelper.ConfigController controller =
          new DisplayTableContentHelper.ConfigController(parameters,
              macroContext, storeService, user, headings, query);
      return new DisplayTableContentHelper(spaceAdminCenter, spaceManager,
          pageManager, xhtmlContent, permissionManager, bootstrapManager, i18n,
          controller);
    }

    // A level of "0" leaves document names as they are; any other level also asks for document
    // names to be rendered as headings.
    if (!"0".equals(taregtHeadingLevel))
    {
      parameters.put("render-document-name-as-heading", "true");
    }
    final DisplaySectionContentHelper.Controller controller =
        new DisplaySectionContentHelper.Controller(renderMode, parameters,
            headings);
    return new DisplaySectionContentHelper(user, i18nService, xhtmlContent,
        permissionManager, groupManager, bootstrapManager, spaceAdminCenter,
        i18n, controller, spaceManager, pageManager, attachmentManager,
        macroContext, storeService, featuresService, creatorService);
  }

  /**
   * Renders one transcluded document. A nonblank list mode selects the list helper whatever the
   * column count. Any other mode yields a vertical table styled by a CssInfo derived from the mode
   * and the extra CSS classes. Unlike createContent, it catches no exceptions.
   */
  public String createVerticalContent(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final Query query, final PropertiesDocument transcludedDocument,
      final ProjectdocMacroContext macroContext,
      final PermissionCheckHelper permissionChecker,
      final TransclusionContentHandler transclusionContentHandler,
      final TransclusionBox transclusionBox,
      final boolean enableHeadingNumbers, final String additionalCssClasses)
  {
    final String renderModeAsString =
        MacroUtils.getParameter(parameters, "render-mode", "");
    final boolean isListRenderMode =
        DisplayContentHelper.PropertiesRenderMode.isListRenderMode(
            renderModeAsString);

    if (StringUtils.isNotBlank(renderModeAsString) && isListRenderMode)
    {
      final DisplayListHelper renderer =
          new DisplayListHelper(spaceAdminCenter, creator, bootstrapManager,
              user, i18n, pageManager, storeService, macroContext, pathContext);

      final String renderMode =
          TableHelper.handleRenderMode(parameters, renderModeAsString);
      // For a single document the list shows neither short description nor index.
      parameters.put("render-short-description", "false");
      parameters.put("list-type", renderMode);
      parameters.put("render-index", "false");
      final List<SelectedProperty> select = query.getSelect();

      return renderer.createVerticalContent(parameters, conversionContext,
          transcludedDocument, select);
    }

    final TableHelper.CssInfo cssInfo =
        TableHelper.calcRenderMode(renderModeAsString, additionalCssClasses);
    return renderVerticalTable(parameters, conversionContext, i18n, query,
        transcludedDocument, macroContext, permissionChecker,
        transclusionContentHandler, transclusionBox, enableHeadingNumbers,
        cssInfo);
  }

  /**
   * Renders only the intro of the transcluded document through a list helper, with short
   * description and index switched off in the parameter map.
   */
  public String createIntro(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final ProjectdocMacroContext macroContext,
      final PropertiesDocument transcludedDocument)
  {
    final DisplayListHelper renderer =
        new DisplayListHelper(spaceAdminCenter, creator, bootstrapManager,
            user, i18n, pageManager, storeService, macroContext, pathContext);

    parameters.put("render-short-description", "false");
    parameters.put("render-index", "false");
    return renderer.renderIntro(parameters, conversionContext,
        transcludedDocument);
  }

  /**
   * The vertical table renderer appends into the buffer handed to its constructor, and that
   * buffer's text is the result.
   */
  private String renderVerticalTable(Map<String, String> parameters,
      ConversionContext conversionContext, I18NBean i18n, Query query,
      PropertiesDocument transcludedDocument,
      ProjectdocMacroContext macroContext,
      PermissionCheckHelper permissionChecker,
      TransclusionContentHandler transclusionContentHandler,
      TransclusionBox transclusionBox, boolean enableHeadingNumbers,
      TableHelper.CssInfo cssInfo)
  {
    final DisplaySectionContentHelper.Controller controller =
        createController(parameters, macroContext);
    final MacroParameterConfig parameterConfig =
        new MacroParameterConfig(macroContext, false);
    final boolean extract =
        DocumentVerticalTableRenderer.calcExtractShortDescriptionFlag(
            parameterConfig);

    // 4092 is only the initial capacity; the builder grows for larger tables.
    final StringBuilder tableBuffer = new StringBuilder(4092);
    final DocumentVerticalTableRenderer renderer =
        new DocumentVerticalTableRenderer(bootstrapManager, spaceAdminCenter,
            spaceManager, pageManager, permissionChecker, i18n, controller,
            storeService, featuresService, creatorService, query,
            enableHeadingNumbers, tableBuffer, transclusionBox,
            transclusionContentHandler, extract, macroContext);
    renderer.renderDocumentWithoutBox(conversionContext, transcludedDocument,
        false, cssInfo);
    return tableBuffer.toString();
  }

  /**
   * Builds the section controller for the vertical table. The heading level, resolved from the
   * parameters and possibly from the page position, is the string given to fromString together
   * with the parameters.
   */
  private DisplaySectionContentHelper.Controller createController(
      final Map<String, String> parameters,
      final ProjectdocMacroContext macroContext)
  {
    final String taregtHeadingLevel =
        calcTargetHeadingLevel(parameters, macroContext);
    final DisplayContentHelper.PropertiesRenderMode renderMode =
        DisplayContentHelper.PropertiesRenderMode.fromString(parameters,
            taregtHeadingLevel);
    final Headings headings = new Headings(macroContext);
    return new DisplaySectionContentHelper.Controller(renderMode, parameters,
        headings);
  }

  /**
   * Returns the raw "taget-heading-level" parameter unchanged, null when it is absent, unless its
   * value is "*".
   */
  private String calcTargetHeadingLevel(final Map<String, String> parameters,
      final ProjectdocMacroContext macroContext)
  {
    final String originalValue =
        MacroUtils.getParameter(parameters, "taget-heading-level", null);
    if (!"*".equals(originalValue))
    {
      return originalValue;
    }

    // "*" derives the level from the position within the current page
    final ConversionContext context = macroContext.getConversionContext();
    final IntraPageNavigator navigator =
        JSoupIntraPageNavigator.fetchFrom(context);
    // For "*", the navigator found in the macro context's conversion context computes the level; a
    // computed level of 2, for example, is returned as "2".
    final int level = navigator.calcLevel(parameters, context).getLevel();
    return String.valueOf(level);
  }
}
