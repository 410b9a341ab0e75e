/*
 * Renders a chosen set of properties of one projectdoc document into a shared output buffer, as a
 * vertical table or as a definition list. The output may be wrapped in a transclusion box and may
 * be preceded by a heading, a short-description paragraph and a link. The constructor captures
 * services, the query and macro parameters. Each render call then builds a transclusion conversion
 * context for the document's page and walks the query's selected properties in order. It resolves
 * each property through a property path and emits one row for it, transcluding section properties
 * through the content handler. Output is collected in a local buffer and copied to the shared
 * buffer only when there is something to show; static helpers expose short-description and link
 * rendering to other callers.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragment;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionBox;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplaySectionContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TranscludingContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.sections.TranscludingSectionLevelSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.sections.TransclusionContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.SingleTransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a configured selection of properties of a document in a vertical
 * table.
 */
public class DocumentVerticalTableRenderer
{
  // ********************************* Constants **********************************

  public static final String PARAM_EXTRACT_SHORT_DESC = "extract-short-desc";

  /**
   * Macro parameter holding the label of a link to the rendered document; a blank or missing label
   * means no link is written.
   */
  public static final String PARAM_RENDER_LINK_LABEL = "render-link-label";

  /**
   * CSS class of the paragraph that wraps the short description rendered in front of the table.
   */
  public static final String CSS_PD_SHORT_DESCRIPTION =
      "projectdoc-short-description";

  // ********************************* Fields *********************************

  private final BootstrapManager bootstrapManager;

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final PermissionCheckHelper permissionChecker;

  private final I18NBean i18n;

  /**
   * Supplies render mode, macro parameters, translation of property names and the hide-empty-lines
   * flag used throughout rendering.
   */
  private final DisplaySectionContentHelper.Controller controller;

  private final ProjectdocDocumentService storeService;

  private final FeaturesService featuresService;

  private final CreatorService creatorService;

  /**
   * Its selected properties decide which rows are rendered and in which order.
   */
  private final Query query;

  /**
   * Passed to the heading renderer for the document-name heading; it is separate from
   * hasHeadingNumber, which comes from the macro parameters.
   */
  private final boolean enableHeadingNumbers;

  /**
   * Shared output target owned by the caller; renderings append to it only at the end of a render
   * call, or when a recursion error page is written.
   */
  private final StringBuilder buffer;

  /**
   * Decides whether a transclusion box is drawn and writes its start and end markup.
   */
  private final TransclusionBox tranclusionBox;

  private final TransclusionContentHandler transclusionContentHandler;

  /**
   * When set, the short description is written above the table, and its own row is dropped if
   * empty rows are hidden.
   */
  private final boolean renderShortDescriptionInFrontOfTable;

  /**
   * Read once from the macro parameters; a non-blank label also forces output even if no property
   * row matched.
   */
  private final String renderLinkLabel;

  /**
   * Macro context of the calling macro, used for box decisions; each rendered document gets its
   * own context for row rendering.
   */
  private final ProjectdocMacroContext macroContext;

  private final SpaceAdminConsole console;

  /**
   * Read from the render-document-name-as-heading parameter and handed to the transcluding context
   * helpers.
   */
  private final boolean addAdditionalHeading;

  private final boolean hasHeadingNumber;

  // ***************************** Initialization *********************************

  public DocumentVerticalTableRenderer(
      final BootstrapManager bootstrapManager,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final PermissionCheckHelper permissionChecker,
      final I18NBean i18n,
      final DisplaySectionContentHelper.Controller controller,
      final ProjectdocDocumentService storeService,
      final FeaturesService featuresService,
      final CreatorService creatorService,
      final Query query,
      final boolean enableHeadingNumbers,
      final StringBuilder buffer,
      final TransclusionBox tranclusionBox,
      final TransclusionContentHandler transclusionContentHandler,
      final boolean renderShortDescriptionInFrontOfTable,
      final ProjectdocMacroContext macroContext)
  {
    this.bootstrapManager = bootstrapManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.permissionChecker = permissionChecker;
    this.i18n = i18n;
    this.controller = controller;
    this.storeService = storeService;
    this.featuresService = featuresService;
    this.creatorService = creatorService;
    this.query = query;
    this.enableHeadingNumbers = enableHeadingNumbers;
    this.buffer = buffer;
    this.tranclusionBox = tranclusionBox;
    this.transclusionContentHandler = transclusionContentHandler;
    this.renderShortDescriptionInFrontOfTable =
        renderShortDescriptionInFrontOfTable;
    this.macroContext = macroContext;

    // Derived settings are read from the macro context here, so later parameter changes in that
    // context do not affect this renderer.
    renderLinkLabel = macroContext.getParameter(PARAM_RENDER_LINK_LABEL, null);
    console = macroContext.getConsole();
    addAdditionalHeading = macroContext.getParameterAsBoolean(
        "render-document-name-as-heading", false);
    hasHeadingNumber =
        macroContext.getParameterAsBoolean(Headings.ENABLE_HEADING_NUMBERS
            .getName(), false);
  }

  //  ********************************* Methods ***********************************

  /**
   * Renders a document.
   * 
   * @param baseContext
   *          The parent context.
   * @param transcludedDocument
   *          The document to render.
   */
  public void renderDocument(final ConversionContext baseContext,
      final PropertiesDocument transcludedDocument)
  {
    // Default entry: the table may get a heading and a transclusion box may be drawn, without
    // extra CSS class.
    internalRenderDocument(baseContext, transcludedDocument, true, true, null);
  }

  /**
   * Renders a document without transclusion box.
   * 
   * @param baseContext
   *          The parent context.
   * @param transcludedDocument
   *          The document to render.
   * @param renderTable
   *          {@code true} if a heading may be rendered in front of the
   *          document properties.
   * @param cssInfo
   *          the css class to add to the surrounding element.
   */
  public void renderDocumentWithoutBox(final ConversionContext baseContext,
      final PropertiesDocument transcludedDocument, final boolean renderTable,
      final TableHelper.CssInfo cssInfo)
  {
    // Same flow as renderDocument, but the box is never drawn, whatever the box configuration
    // says.
    internalRenderDocument(baseContext, transcludedDocument, renderTable,
        false, cssInfo);
  }

  /**
   * Renders a document.
   * 
   * @param baseContext
   *          The parent context.
   * @param transcludedDocument
   *          The document to render.
   * @param renderTable
   *          {@code true} if a heading may be rendered in front of the
   *          document properties.
   */
  public void renderDocument(final ConversionContext baseContext,
      final PropertiesDocument transcludedDocument, final boolean renderTable)
  {
    internalRenderDocument(baseContext, transcludedDocument, renderTable, true,
        null);
  }

  /**
   * Builds the complete markup for one document in a local buffer, which shadows the shared field.
   * A missing page yields no output at all. A recursive transclusion yields only an error page.
   * Otherwise it writes box start, optional heading, short description, link, the open table, the
   * rows, the closing tags and the box end. The local result is appended to the shared buffer only
   * if a row matched, a short description was requested or a link label is set.
   */
  private void internalRenderDocument(final ConversionContext baseContext,
      final PropertiesDocument transcludedDocument, final boolean renderTable,
      final boolean requestRenderTransclusionBox,
      final TableHelper.CssInfo cssInfo)
  {
    // Collecting into a local buffer lets the method drop everything, box markup included, when
    // nothing worth showing was produced.
    final StringBuilder buffer = new StringBuilder(2048);

    final Page transcludedPage =
        transcludedDocument.getConfluenceDocument().getPage();
    // Documents without a Confluence page cannot be transcluded, so nothing is written.
    if (transcludedPage == null)
    {
      return;
    }

    final ConversionContext conversionContext;
    try
    {
      // The copied context tracks the transclusion path; createForTransclusion throws if the page
      // is already on that path, which stops endless self-transclusion.
      final CopyConversionContextHelper contextHelper =
          CopyConversionContextHelper.createFromContext(baseContext);
      conversionContext = contextHelper.createForTransclusion(transcludedPage);
    } catch (final TransclusionPathRecursionException e)
    {
      // The error page goes straight to the shared buffer, because no local markup has been
      // written yet.
      final String text =
          TransclusionPathTracker.renderRecursiveTransclusionErrorPage(
              bootstrapManager, pageManager, i18n, baseContext,
              transcludedPage.getId());
      this.buffer.append(text);
      return;
    }

    final String documentTitle = transcludedDocument.getDisplayTitle();
    final CrudeStopWatchLogger stopLogger =
        new CrudeStopWatchLogger("transclusion", documentTitle, "Start with "
            + documentTitle + " ...");

    final TransclusionContext transclusionContext =
        new SingleTransclusionContext(conversionContext);
    // The helper sets up the content object around the local buffer, so content written through it
    // ends up in the same output.
    final TranscludingContextHelper helper =
        new TranscludingContextHelper(console, transcludedDocument.getPage(),
            addAdditionalHeading, hasHeadingNumber);
    final Content content = helper.createTranscludingContext(buffer);

    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    // A box is drawn only if the caller asked for one and the box configuration agrees for this
    // page, user and macro parameters.
    final boolean renderTransclusionBox =
        requestRenderTransclusionBox
            && tranclusionBox.isRenderingBoxRequested(controller.parameters,
                transcludedDocument.getPage(), user, this.macroContext);
    // The start call reports whether an end is needed; that flag is kept so start and end markup
    // always stay paired.
    final boolean renderTransclusionBoxEnd =
        tranclusionBox.renderTransclusionBoxStart(content,
            renderTransclusionBox, transclusionContext, transcludedDocument);

    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, transclusionContentHandler.getXhtmlContent(), i18n);

    // Per-document macro context, passed to renderRow for section transclusion; it shadows the
    // field of the same name.
    final ProjectdocMacroContext macroContext =
        createProjectdocMacroContext(conversionContext, transcludedDocument);

    final FragmentRenderer renderer =
        FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
            transclusionContentHandler.getPageManager(),
            transclusionContentHandler.getXhtmlContent(),
            transcludedDocument.getProjectdocDocument(), i18n);
    final List<SelectedProperty> select = query.getSelect();
    boolean renderFirstRow = true;
    boolean matchedAtLeastOnePropertyWithValue = false;

    // The localized name of the short-description property, compared against selected property
    // names to avoid rendering it twice.
    final String shortDescriptionName =
        i18n.getText("projectdoc.doctype.common.shortDescription");
    final boolean renderAsTable =
        controller.renderMode.isPropertiesRenderedAsTable();
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    final PropertiesRenderer propertiesRenderer =
        new PropertiesRenderer(bootstrapManager,
            storeService.getDoctypeHomepageService(), console, controller,
            buffer, transcludedDocument, renderAsTable, doctypeName);

    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
            creatorService, spaceAdminCenter, spaceManager, pageManager);

    final boolean hideEmptyRow = controller.hideEmptyLines;

    final IntraPageNavigator navigator =
        JSoupIntraPageNavigator.fetchFrom(baseContext);
    // The heading level is the page's base heading level shifted by the render mode level, as
    // resolved by the intra-page navigator.
    final int baseLevel = Headings.getHeadingStartingLevel(baseContext);
    final String levelString = String.valueOf(controller.renderMode.getLevel());
    final MacroDesc.MacroLevel macroLevel =
        navigator.calcLevel(baseContext, levelString);
    final int level = macroLevel.toLevel(baseLevel);

    for (final SelectedProperty property : select)
    {
      // Each property gets a fresh context derived from the transclusion context, so rendering one
      // property cannot leak state into the next.
      final ConversionContext propertyContext =
          transcludedDocument.createContext(conversionContext);
      final String propertyName = property.getDeepLink();
      final DocumentProperty propertyValue =
          calcProperty(pathContext, transcludedDocument, propertyContext,
              propertyName);
      // With empty lines hidden, a row is skipped when its original value is blank, or when it is
      // the short description already rendered above the table. Without hiding, every selected
      // property gets a row.
      if (hideEmptyRow
          && (propertyValue.isBlankOriginal() || (renderShortDescriptionInFrontOfTable && shortDescriptionName
              .equals(property.getLocalPropertyName()))))
      {
        continue;
      }

      matchedAtLeastOnePropertyWithValue = true;

      // The first row that survives filtering opens the structure: heading, short description,
      // link and the table or list start. If every property is skipped, none of this opening
      // markup is written.
      if (renderFirstRow)
      {
        renderFirstRow = false;

        boolean renderHeading = false;
        boolean renderNameAsHeading = false;
        if (renderTable)
        {
          final HeadingRendererHelper headingRenderer =
              new HeadingRendererHelper(bootstrapManager, permissionChecker,
                  controller, i18n, enableHeadingNumbers);
          renderHeading = controller.renderMode.isRenderHeading();

          if (renderHeading)
          {
            // Read from the controller parameters, unlike addAdditionalHeading, which comes from
            // the macro context.
            renderNameAsHeading =
                Boolean.parseBoolean(controller.parameters
                    .get("render-document-name-as-heading"));
            if (renderNameAsHeading)
            {
              // The first surviving property's rendered value becomes the heading text, so the
              // first selected property acts as the document's title.
              propertyValue.renderAndSet(conversionContext, renderer);
              final String normalizedRenderedValue =
                  propertyValue.getNormalizedRenderedValue();

              headingRenderer.renderHeading(conversionContext, buffer,
                  transcludedDocument, level, normalizedRenderedValue);
            }
          }
        }

        renderShortDescriptionInFrontOfTable(buffer, transcludedDocument,
            conversionContext, renderer);
        renderLinkInFrontOfTable(buffer, transcludedDocument);

        buffer.append("<div class=\"table-wrap\">\n");

        if (renderAsTable)
        {
          buffer.append("<table class=\"confluenceTable");
        }
        else
        {
          buffer.append("<dl class=\"");
        }

        // User CSS classes are normalized to a selector-safe form and the caller's class is
        // attribute-encoded. Both land inside the class attribute opened just above, for example
        // confluenceTable my-class.
        final String cssClass =
            MacroUtils.getParameterAsCss(controller.parameters, "css-classes",
                null);
        if (StringUtils.isNotBlank(cssClass))
        {
          final String encCssClass =
              EncodingUtils.normalizeToCssSelector(cssClass);
          buffer.append(' ').append(encCssClass);
        }

        if (cssInfo != null)
        {
          buffer.append(' ').append(
              EncodingUtils.encodeHtmlAttributeValue(cssInfo.getCssClass()));
        }

        // Closes the class attribute and the opening table or dl tag in one step, which is why
        // both branches above leave the attribute open.
        buffer.append("\">");

        if (renderAsTable)
        {
          buffer.append("<tbody>\n");
        }

        // The first property was already shown as the heading, so its row is skipped unless the
        // render mode asks to repeat it.
        if (renderTable && renderHeading && renderNameAsHeading
            && !controller.renderMode.isRepeatFirstProperty())
        {
          // the first row is the heading - skip it.
          continue;
        }
      }

      renderRow(transcludedDocument, propertiesRenderer, property,
          propertyValue, conversionContext, macroContext,
          transclusionContentHandler, transclusionContext, stopLogger);
    }

    // Closing tags are written only when the table was opened by a matching row. Otherwise the
    // short description and link, which normally come before the table, are still written here.
    if (matchedAtLeastOnePropertyWithValue)
    {
      if (renderAsTable)
      {
        buffer.append("</tbody></table>\n");
      }
      else
      {
        buffer.append("</dl>\n");
      }

      buffer.append("</div>\n");
    }
    else
    {
      renderShortDescriptionInFrontOfTable(buffer, transcludedDocument,
          conversionContext, renderer);
      renderLinkInFrontOfTable(buffer, transcludedDocument);
    }

    if (renderTransclusionBoxEnd)
    {
      tranclusionBox.renderBoxEnd(buffer);
    }

    // If nothing matched and neither a short description nor a link was requested, the local
    // markup, box start and end included, is discarded.
    if (matchedAtLeastOnePropertyWithValue
        || renderShortDescriptionInFrontOfTable
        || StringUtils.isNotBlank(renderLinkLabel))
    {
      this.buffer.append(buffer);
    }
  }

  /**
   * Resolves a property by its deep-link name, through a path when a path context is given and by
   * direct lookup otherwise. If nothing is found, it returns an unknown valid property with empty
   * values under the requested name, so callers never receive null.
   */
  private DocumentProperty calcProperty(
      final SelectedPropertyPath.PathContext pathContext,
      final PropertiesDocument document,
      final ConversionContext conversionContext, final String propertyName)
  {
    final DocumentProperty property;
    if (pathContext != null)
    {
      final SelectedPropertyPath propertyPath =
          SelectedPropertyPath.fromString(propertyName);
      property =
          propertyPath.fetchProperty(pathContext, conversionContext, document);
    }
    else
    {
      property = document.getProperty(propertyName);
    }

    if (property != null)
    {
      return property;
    }

    return DocumentProperty.createProperty(propertyName, DocumentPropertyValue
        .createUnknownValid("", "", (String) null));
  }

  /**
   * The link target is the web application context path followed by the document's URL path, for
   * example /wiki plus /display/X/Page.
   */
  private void renderLinkInFrontOfTable(final StringBuilder buffer,
      final PropertiesDocument transcludedDocument)
  {
    if (StringUtils.isNotBlank(renderLinkLabel))
    {
      final String url =
          bootstrapManager.getWebAppContextPath()
              + transcludedDocument.getUrlPath();
      renderLinkInternal(buffer, renderLinkLabel, url);
    }
  }

  /**
   * The URL is encoded as an attribute value and the label as HTML text before both are written
   * into the link markup.
   */
  private static void renderLinkInternal(final StringBuilder buffer,
      final String renderLinkLabel, final String url)
  {
    buffer.append("<div class=\"pd-link-to-document\"><a href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(url)).append("\">")
        .append(EncodingUtils.htmlEncode(renderLinkLabel))
        .append("</a></div>");
  }

  /**
   * Produces the cell content for one property and hands it to the properties renderer together
   * with the translated header and column-width info. Sections are transcluded; other values are
   * rendered through a fragment renderer. A property whose rendered value is blank is dropped when
   * empty lines are hidden.
   */
  private void renderRow(final PropertiesDocument transcludedDocument,
      final PropertiesRenderer propertiesRenderer,
      final SelectedProperty selectedProperty,
      final DocumentProperty documentProperty,
      final ConversionContext conversionContext,
      final ProjectdocMacroContext macroContext,
      final TransclusionContentHandler transclusionContentHandler,
      final TransclusionContext transclusionContext,
      final CrudeStopWatchLogger stopLogger)
  {
    final String content;

    final boolean isSection = documentProperty.isSection();
    // Section properties without a cached rendered value are transcluded as page fragments instead
    // of being rendered as plain values.
    if (isSection && documentProperty.getNormalizedRenderedValue() == null)
    {
      final String pageFragment = documentProperty.getOriginalValue();
      final TranscludedMacroDefinitions sectionMacros =
          transclusionContentHandler.getMacroDefinitions(transclusionContext,
              conversionContext, pageFragment);
      final StringBuilder localBuffer = new StringBuilder(1024);
      // The render mode level is read as a digit character and increased by one, so level '2'
      // makes section headings start at level 3.
      final int level =
          Character.getNumericValue(controller.renderMode.getLevel()) + 1;

      final TranscludingContextHelper helper =
          new TranscludingContextHelper(console, transcludedDocument.getPage(),
              addAdditionalHeading, hasHeadingNumber);
      final Content contentObject =
          helper.createTranscludingContext(localBuffer, level);
      final TranscludingSectionLevelSupport levelManager =
          new TranscludingSectionLevelSupport(macroContext);
      // Sections are rendered into the local buffer through the content object, with empty markers
      // and a level manager built from the per-document macro context.
      transclusionContentHandler.renderSections(transcludedDocument,
          macroContext, stopLogger, conversionContext, transclusionContext,
          sectionMacros, contentObject, TransclusionMarkers.EMPTY, levelManager);
      content = localBuffer.toString();
    }
    else
    {
      final FragmentRenderer renderer =
          FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
              transclusionContentHandler.getPageManager(),
              transclusionContentHandler.getXhtmlContent(),
              transcludedDocument.getProjectdocDocument(), i18n);
      content = documentProperty.renderAndSet(conversionContext, renderer);
      final String value = documentProperty.getNormalizedRenderedValue();
      // This check uses the rendered value, so a property whose original text passed the earlier
      // filter can still be dropped if it renders blank.
      if (controller.hideEmptyLines && StringUtils.isBlank(value))
      {
        return;
      }
    }

    final String propertyName = selectedProperty.getDeepLink();
    final String header = controller.translation.translate(propertyName);

    // Column widths default to an empty string; the CSS info built from them carries attributes
    // only, and every row gets the same info.
    final String columnsAttribute =
        MacroUtils.getParameter(controller.parameters, "column-widths", "");
    final TableHelper.CssInfo cssInfo =
        TableHelper.CssInfo.createAttributesOnly(columnsAttribute);
    propertiesRenderer.renderRow(selectedProperty, documentProperty, content,
        isSection, propertyName, header, cssInfo);
  }

  /**
   * Writes the short description only when the renderer was configured to put it in front of the
   * table; the result tells whether that setting is on, not whether any text was written.
   */
  private boolean renderShortDescriptionInFrontOfTable(
      final StringBuilder buffer, final PropertiesDocument document,
      final ConversionContext context, final FragmentRenderer renderer)
  {
    if (renderShortDescriptionInFrontOfTable)
    {

      final StringBuilder shortDescription =
          renderShortDescription(i18n, document, context, renderer);

      buffer.append(shortDescription);
      return true;
    }

    return false;
  }

  /**
   * Renders the short description without checking its controls, so a hide control is ignored.
   */
  public static StringBuilder renderShortDescription(final I18NBean i18n,
      final PropertiesDocument document, final ConversionContext context,
      final FragmentRenderer renderer)
  {
    return renderShortDescription(i18n, document, context, renderer, false);
  }

  /**
   * Returns a new buffer holding a paragraph with the rendered short description. The buffer stays
   * empty when the property is blank, or when respectControls is set and the property carries the
   * hide control.
   */
  public static StringBuilder renderShortDescription(final I18NBean i18n,
      final PropertiesDocument document, final ConversionContext context,
      final FragmentRenderer renderer, final boolean respectControls)
  {

    final StringBuilder buffer = new StringBuilder(8 * 1024);

    final String shortDescriptionName =
        i18n.getText("projectdoc.doctype.common.shortDescription");
    final DocumentProperty shortDescription =
        document.getProperty(shortDescriptionName);
    if (!DocumentProperty.isBlank(renderer, context,
        document.getProjectdocDocument(), shortDescription)
        && (!respectControls || !shortDescription.hasControl("hide")))
    {
      final String text = shortDescription.renderAndSet(context, renderer);
      buffer.append("<p class=\"").append(CSS_PD_SHORT_DESCRIPTION)
          .append("\">").append(text).append("</p>");
    }

    return buffer;
  }

  /**
   * Returns the given buffer so calls can be chained; a blank label leaves it unchanged.
   */
  public static StringBuilder renderLink(final StringBuilder buffer,
      final String renderLinkLabel, final String url)
  {
    if (StringUtils.isNotBlank(renderLinkLabel))
    {
      renderLinkInternal(buffer, renderLinkLabel, url);
    }
    return buffer;
  }

  /**
   * Reads the label from a plain parameter map under the same key as PARAM_RENDER_LINK_LABEL and
   * builds the URL from the context path and the document path.
   */
  public static void renderLink(final StringBuilder buffer,
      final BootstrapManager bootstrapManager,
      final Map<String, String> parameters, final PropertiesDocument document)
  {
    final String renderLinkLabel = parameters.get("render-link-label");
    if (StringUtils.isNotBlank(renderLinkLabel))
    {
      final String url =
          bootstrapManager.getWebAppContextPath() + document.getUrlPath();
      renderLinkInternal(buffer, renderLinkLabel, url);
    }
  }

  /**
   * The flag is looked up through the parameter configuration under the given space property key
   * and the extract-short-desc macro parameter, with no default.
   */
  public static boolean calcExtractShortDescriptionFlag(
      final String spacePropertyKey,
      final MacroParameterConfig parameterConfig)
  {
    final boolean flagValue =
        parameterConfig.getParameterAsBoolean(spacePropertyKey,
            PARAM_EXTRACT_SHORT_DESC, null);
    return flagValue;
  }

  public static boolean calcExtractShortDescriptionFlag(
      final MacroParameterConfig parameterConfig)
  {
    // Uses the macro parameter name itself as the space property key.
    return calcExtractShortDescriptionFlag(PARAM_EXTRACT_SHORT_DESC,
        parameterConfig);
  }

  /**
   * The built context combines storage and feature services, the document, the controller's macro
   * parameters, the transclusion conversion context and the admin console.
   */
  private ProjectdocMacroContext createProjectdocMacroContext(
      final ConversionContext conversionContext,
      final PropertiesDocument document)
  {
    final ProjectdocMacroContext.Builder builder =
        new ProjectdocMacroContext.Builder();

    builder.with(storeService).with(featuresService).with(document)
        .withParameters(controller.parameters).with(conversionContext)
        .with(spaceAdminCenter, console);

    final ProjectdocMacroContext macroContext = builder.build();
    return macroContext;
  }
}
