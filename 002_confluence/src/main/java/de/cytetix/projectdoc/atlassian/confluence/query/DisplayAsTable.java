/*
 * Renders a query result as an HTML table into a shared StringBuilder. The constructor joins all
 * result document ids once. init opens the wrapper div, the table, the optional caption, the
 * header and the tbody. Each renderRow call appends one document row, and close, closeIndex or
 * closeFinally end the table. The index methods let IndexRenderer start index groups in the same
 * buffer, and each new group reopens the table through init. Rows are numbered by a counter that
 * init never resets, so numbering continues across groups; init must run before renderRow and a
 * close method after the last row.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.google.common.base.Joiner;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.ScrollOfficeSupport;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TableRenderMode;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.home.DoctypeHomepageService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ProjectdocDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceId;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.HtmlDisblocker;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderingTemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.RemappedProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DisplayAsTable
{
  private static final Logger LOG = LoggerFactory
      .getLogger(DisplayAsTable.class);

  /**
   * Target of all output; the caller and the IndexRenderer write into this same builder, so the
   * order of calls decides the markup order.
   */
  private final StringBuilder buffer;
  private final IndexRenderer indexRenderer;

  private final DisplayTableContentHelper.ConfigController controller;

  private final ConversionContext conversionContext;

  /**
   * Copy of the macro's conversion context, used in renderRow to derive a per-page context for
   * each row's document.
   */
  final CopyConversionContextHelper contextHelper;

  private final Query query;

  /**
   * Comma-separated ids of all result documents in list order, for example documents 12 and 34
   * give "12, 34"; it is written into data-projectdoc-result of every table that init opens.
   */
  private final String documentIds;

  private final I18NBean i18n;

  private final XhtmlContentHandler xhtmlContentNoMetrics;

  /**
   * One fetcher instance is shared by every row and column of this table, so any state it holds
   * carries over between cells.
   */
  private final StatefulDocumentPropertyFetcher propertyFetcher;

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final BootstrapManager bootstrapManager;


  DisplayAsTable(final StringBuilder buffer,
      final DisplayTableContentHelper.ConfigController controller,
      final ConversionContext conversionContext, final Query query,
      final List<PropertiesDocument> documents, final I18NBean i18n,
      final XhtmlContentHandler xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager, final BootstrapManager bootstrapManager,
      final DoctypeHomepageService doctypeHomepageService)
  {
    this.buffer = buffer;
    this.indexRenderer = new IndexRenderer(buffer, controller.macroContext);
    this.controller = controller;
    this.conversionContext = conversionContext;
    this.contextHelper =
        CopyConversionContextHelper.createFromContext(conversionContext);
    this.query = query;

    this.i18n = i18n;
    this.xhtmlContentNoMetrics = xhtmlContent;
    this.propertyFetcher = new StatefulDocumentPropertyFetcher(spaceAdminCenter,
        spaceManager, pageManager, xhtmlContent, i18n);
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;

    this.bootstrapManager = bootstrapManager;

    // Collects only the numeric document ids, so the joined string holds nothing but digits,
    // commas and spaces.
    final List<Long> tmpDocumentIds = new LinkedList<Long>();
    for (final PropertiesDocument pd : documents)
    {
      final long id = pd.getDocumentId();
      tmpDocumentIds.add(Long.valueOf(id));
    }
    final Joiner joiner = Joiner.on(", ").skipNulls();
    this.documentIds = joiner.join(tmpDocumentIds);
  }

  /**
   * Number of rows rendered so far: incremented at the start of each renderRow and decremented
   * again when an empty row is hidden, so the shown numbers stay consecutive.
   */
  private int counter;

  public int getCounter()
  {
    return counter;
  }

  /**
   * Opens one table: optional Scroll Office support, the table-wrap div, the table element with
   * its attributes, the header and the opening tbody; rows must follow and a close method must end
   * it.
   */
  void init()
  {
    final String cssClass = controller.cssInfo.getCssClass();
    ScrollOfficeSupport.renderScrollOfficeTableSupportIfActivated(
        controller.macroContext, controller.cssInfo.getColumnsAttribute(),
        cssClass, buffer);
    buffer.append("<div class=\"table-wrap\"");

    // A non-blank render-id macro parameter becomes the wrapper's id, HTML-attribute-encoded; a
    // blank or missing one adds no id.
    final String id = controller.macroContext.getParameter("render-id", null);
    if (StringUtils.isNotBlank(id))
    {
      buffer.append(" id=\"").append(EncodingUtils.encodeHtmlAttributeValue(id))
          .append('"');
    }
    buffer.append(">\n<table ");
    buffer.append("data-projectdoc-result=").append("\"").append(documentIds)
        .append("\" ").append("class=\"confluenceTable");
    if (StringUtils.isNotBlank(cssClass))
    {
      buffer.append(' ').append(EncodingUtils.encodeHtmlAttributeValue(cssClass));
    }
    buffer.append('"');

    // Extra data attributes derived from the macro parameters are appended as the helper returns
    // them; a blank result adds nothing.
    final String dataAttributes =
        QueryDataAttributeHelper.calcDataAttributes(controller.macroContext);
    if (StringUtils.isNotBlank(dataAttributes))
    {
      buffer.append(' ').append(dataAttributes);
    }

    buffer.append(">\n");
    // The caption and thead are written after the opening table tag and before tbody, as HTML
    // requires the caption to be the first child of the table.
    createTableHeader(conversionContext, buffer, query);
    buffer.append("<tbody>");
  }

  /**
   * Writes the optional caption and, unless suppressed, a thead with one th per selected property,
   * preceded by a counter column if that is enabled.
   */
  private void createTableHeader(final ConversionContext conversionContext,
      final StringBuilder buffer, final Query query)
  {
    if (StringUtils.isNotBlank(controller.tableCaption))
    {
      buffer.append("<caption");
      final ProjectdocDocumentFacade rootDocument =
          ProjectdocDocumentFacade.createDocumentFacade(spaceAdminCenter,
              controller.projectdocService, conversionContext, i18n);
      // The heading setting is three-valued: null leaves the caption without a class, true adds
      // "number" and false adds "nonumber".
      final Boolean enableCounter =
          controller.headings.calcEnableHeadingNumbers(conversionContext,
              rootDocument);
      if (enableCounter != null)
      {
        final String cssSelectors = enableCounter ? "number" : "nonumber";
        buffer.append(" class=\"").append(cssSelectors).append('"');
      }
      // The caption text is appended as configured, without the HTML encoding applied to the
      // header cells.
      buffer.append('>').append(controller.tableCaption).append("</caption>");
    }

    // Suppressing the heading drops only the thead; the caption above is still rendered.
    if (!controller.suppressTableHeading)
    {
      final List<SelectedProperty> select = query.getSelect();
      buffer.append("<thead>\n  <tr>");

      // Style index of the header cell: the counter column takes index 0, so with a counter column
      // the first property column uses style 1; renderRow uses the same numbering for body cells.
      int columnNumber = 0;

      if (controller.renderCounterColumn)
      {
        buffer.append(
            "\n    <th class=\"confluenceTh projectdoc-counter-column\"");
        controller.appendColumnStyle(buffer, columnNumber);

        final TableRenderMode tableRenderMode =
            new TableRenderMode(controller.macroContext, controller.translation);
        final String counterColumnHeading =
            tableRenderMode.calcCounterColumnHeading();

        buffer.append(">").append(EncodingUtils.htmlEncode(counterColumnHeading))
            .append("</th>");
        columnNumber++;
      }

      // Each property column gets a CSS selector from its effective name, and its header text is
      // the translated deep link, HTML-encoded.
      for (final SelectedProperty property : select)
      {
        final String propertyName = property.getEffectivePropertyName();
        buffer.append("\n    <th class=\"confluenceTh");
        DisplayContentHelper.appendCssSelector(buffer, propertyName);
        buffer.append('"');
        controller.appendColumnStyle(buffer, columnNumber);
        final String propertyDeepLink = property.getDeepLink();
        final String header = controller.translation.translate(propertyDeepLink);
        buffer.append(">");
        buffer.append(EncodingUtils.htmlEncode(header)).append("</th>");
        columnNumber++;
      }
      buffer.append("\n  </tr>\n</thead>");
    }
  }

  /**
   * Builds one row in a separate rowBuffer and copies it into the shared buffer only at the end,
   * so a row that turns out empty can be dropped without touching the table.
   */
  void renderRow(final ProjectdocDocumentCache sectionRequestCache,
      final String namePropertyName, final Page page,
      final PropertiesDocument doc, final boolean insertShortNames)
  {
    counter++;

    final ConversionContext docConversionContext =
        contextHelper.createForTransclusionSafely(page);

    final long time = System.currentTimeMillis();
    // Absolute link target for the row document, made from the web app context path plus the
    // document's URL path.
    final String url = bootstrapManager.getWebAppContextPath() + doc.getUrlPath();

    final List<SelectedProperty> select = query.getSelect();
    final StringBuilder rowBuffer = new StringBuilder(512);

    // Stays true until some cell produces non-blank content; blank cells and cells shown through a
    // function alone do not change it.
    boolean lineIsEmpty = true;

    final FragmentRenderer renderer =
        FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContentNoMetrics, doc.getProjectdocDocument(),
            i18n);

    // The name property may be absent; calcIdForTableEntry then returns null and no cell gets an
    // id.
    final DocumentProperty nameProperty = doc.getProperty(namePropertyName);
    String id = calcIdForTableEntry(doc, insertShortNames,
        docConversionContext, renderer, nameProperty);

    rowBuffer.append("  <tr");
    final String highlightClass =
        TransclusionContext.getCssClassFor(docConversionContext, page.getId());
    if (StringUtils.isNotBlank(highlightClass))
    {
      rowBuffer.append(" class=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(highlightClass))
          .append('"');
    }
    rowBuffer.append('>');

    // columnIndex is incremented before each property cell, so starting at -1 gives the first
    // property style index 0, and starting at 0 after the counter cell gives it index 1, matching
    // createTableHeader.
    int columnIndex;
    if (controller.renderCounterColumn)
    {
      rowBuffer
          .append("\n    <td class=\"confluenceTh projectdoc-counter-column\">")
          .append(counter).append("</td>");
      columnIndex = 0;
    }
    else
    {
      columnIndex = -1;
    }

    // The fix-p-quirk macro parameter defaults to true, so plain content is run through
    // HtmlDisblocker unless it is turned off.
    final boolean isDisblock =
        controller.macroContext.getPropertyAsBoolean("fix-p-quirk", true);
    for (final SelectedProperty selectedProperty : select)
    {
      // A fresh context is created for every cell, so rendering one property does not share a
      // context object with the next.
      final ConversionContext propertyContext =
          doc.createContext(docConversionContext);

      final String propertyDeepLink = selectedProperty.getDeepLink();

      columnIndex++;
      final long propertyTime = System.currentTimeMillis();

      final SelectedPropertyPath.PathContext pathContext =
          new SelectedPropertyPath.PathContext(controller.getProjectdocService(),
              propertyFetcher, renderer, spaceAdminCenter, spaceManager,
              pageManager);
      // The selected property may follow a path to another document; the result carries both the
      // resolved property and the document it came from.
      final SelectedPropertyPath.SelectedRenderedProperty selectedRenderedProperty =
          selectedProperty.getSelectedRenderedProperty(pathContext,
              propertyContext, doc);
      final DocumentProperty property;
      final ProjectdocPropertiesDocumentFacade selectedDocument;
      // With no resolved property the cell refers to the row's own document and has no property.
      if (selectedRenderedProperty == null)
      {
        property = null;
        selectedDocument = doc;
      }
      else
      {
        property = selectedRenderedProperty.getProperty();
        selectedDocument = selectedRenderedProperty.getDocument();
      }

      rowBuffer.append("\n    <td");
      // the entry id is only rendered on the first cell of the row
      if (id != null)
      {
        rowBuffer.append(" id=\"")
            .append(EncodingUtils.normalizeHtmlElementIdAsHtmlAttributeValue(id))
            .append("\"");
        id = null;
      }
      // The page id points to the resolved document when the column links to the path's leaf and
      // that document exists; otherwise it is the row document's id.
      if (selectedDocument != null && selectedProperty.isLinkToLeaf())
      {
        rowBuffer.append(" data-projectdoc-pageid=\"")
            .append(selectedDocument.getDocumentId()).append("\" ");
      }
      else
      {
        rowBuffer.append(" data-projectdoc-pageid=\"").append(doc.getDocumentId())
            .append("\" ");
      }
      final String propertyNameSting;
      if (property != null)
      {
        propertyNameSting = EncodingUtils.encodeHtmlAttributeValue(property.getName());
      }
      else
      {
        propertyNameSting = EncodingUtils.encodeHtmlAttributeValue(
            selectedProperty.getEffectivePropertyName());
      }
      rowBuffer.append(" data-projectdoc-property-name=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(propertyNameSting))
          .append("\" ");

      // A null column style adds no style attribute to the cell.
      final String columnStyle =
          controller.cssInfo.getColumnsStyle(columnIndex);
      if (columnStyle != null)
      {
        final String encodedStyle =
            EncodingUtils.encodeHtmlAttributeValue(columnStyle);
        rowBuffer.append(" style=\"").append(encodedStyle).append('"');
      }

      rowBuffer.append(" class=\"confluenceTd pd-document-property-value-cell");
      final RenderTemplate template = selectedProperty.getTemplate();
      // The blank check runs only when there is no template, since a template renders from the
      // document itself even without a property value; a blank cell still passes an empty string
      // through the column function.
      if (template == null && DocumentProperty.isBlank(renderer,
          conversionContext, doc.getProjectdocDocument(), property))
      {
        rowBuffer.append("\">");
        handleFunction(rowBuffer, selectedProperty, "");

        if (LOG.isDebugEnabled())
        {
          LOG.debug("No value and no content for document  '{}' with property '{}'.",
              doc.getDisplayTitle(), propertyDeepLink);
        }
      }
      else
      {
        final String content = calcPropertyValueContent(doc, renderer,
            propertyContext, pathContext, property, template);

        if (StringUtils.isNotBlank(content))
        {
          lineIsEmpty = false;

          // perform calculations if needed
          try
          {
            // Non-blank content feeds the table calculations under the column's deep link; content
            // that cannot be parsed is only logged, and the row continues.
            controller.tableCalculations.apply(propertyDeepLink, content);
          }
          catch (final ParseException e)
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Cannot parse content.", e);
            }
          }
        }

        final String propertyLocalName =
            selectedProperty.getLocalPropertyName();
        // The CSS selector uses the local property name and the raw property value, and only when
        // a property was resolved.
        if (property != null)
        {
          DisplayContentHelper.appendCssSelector(rowBuffer, propertyLocalName,
              property.getValue());
        }
        rowBuffer.append("\"><div");
        // The value wrapper gets its class only for properties that are not sections.
        if (property != null && !property.isSection())
        {
          rowBuffer.append(" class=\"pd-document-property-value\"");
        }
        rowBuffer.append('>');

        // Link columns wrap the rendered content in a link and skip the column function; a leaf
        // link uses the resolved document's context, URL, tooltip and id, any other link points to
        // the row document.
        if (selectedProperty.isLink())
        {
          if (selectedDocument != null && selectedProperty.isLinkToLeaf())
          {
            final ConversionContext selectedDocumentContext =
                selectedDocument.createContext(conversionContext);
            final String tooltip = TooltipHelper.renderTooltip(i18n, renderer,
                selectedDocument, selectedDocumentContext);
            final String selectedDocumentUrl =
                bootstrapManager.getWebAppContextPath()
                    + selectedDocument.getUrlPath();
            PageReferenceId.renderLink(selectedDocumentContext, rowBuffer,
                selectedDocumentUrl, content, tooltip,
                Long.valueOf(selectedDocument.getDocumentId()));
          }
          else
          {
            final String tooltip = TooltipHelper.renderTooltip(i18n, renderer,
                doc, docConversionContext);
            PageReferenceId.renderLink(docConversionContext, rowBuffer,
                url, content, tooltip, Long.valueOf(doc.getDocumentId()));
          }
        }
        else
        {
          // Without a link, the content is optionally run through HtmlDisblocker first and is then
          // passed to the column function.
          if (isDisblock)
          {
            final HtmlDisblocker disblocker = new HtmlDisblocker();
            final String disblockedContent =
                disblocker.disblock(content);
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Disblocked content: " + disblockedContent);
            }

            final String renderedValue = disblockedContent;

            handleFunction(rowBuffer, selectedProperty, renderedValue);
          }
          else
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Not deblocking content.");
            }

            final String renderedValue = content;

            handleFunction(rowBuffer, selectedProperty, renderedValue);
          }
        }
        rowBuffer.append("</div>");
        if (LOG.isDebugEnabled())
        {
          LOG.debug(" >>" + selectedProperty + " (" + content + ") in "
              + (System.currentTimeMillis() - propertyTime) + "ms.");
        }
      }
      rowBuffer.append("</td>");
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug(">>>" + doc.getDisplayTitle() + " row in "
          + (System.currentTimeMillis() - time) + "ms. -----------------");
    }

    // When empty lines are hidden, an all-blank row is dropped and the counter is decremented, so
    // the next row reuses its number.
    if (controller.isHideEmtpyLines() && lineIsEmpty)
    {
      counter--;
    }
    else
    {
      rowBuffer.append("\n  </tr>");

      buffer.append(rowBuffer);
    }
  }

  /**
   * Appends the value unchanged for SelectFunction.NONE, otherwise appends the result of applying
   * the column's function to it.
   */
  private void handleFunction(final StringBuilder rowBuffer,
      final SelectedProperty selectedProperty, final String renderedValue)
  {
    final SelectFunction function = selectedProperty.getFunction();
    if (SelectFunction.NONE == function)
    {
      rowBuffer.append(renderedValue);
    }
    else
    {
      final String result = function.apply(renderedValue);
      rowBuffer.append(result);
    }
  }

  /**
   * A template, when present, is rendered against an adapter over the row document, cell context,
   * renderer and path context; otherwise the property itself is rendered with the cell context
   * through renderAndSet.
   */
  private String calcPropertyValueContent(final PropertiesDocument doc,
      final FragmentRenderer renderer, final ConversionContext propertyContext,
      final SelectedPropertyPath.PathContext pathContext,
      final DocumentProperty property, final RenderTemplate template)
  {
    final String content;
    if (template != null)
    {
      final TemplateProperties templateProperties =
          new RenderingTemplatePropertiesAdapter(doc, propertyContext, renderer,
              pathContext);
      final String baseUrl = bootstrapManager.getWebAppContextPath();
      // The template gets the macro-level conversion context and the context path as base URL,
      // while per-document data comes through the template properties.
      content = template.renderToString(conversionContext, i18n,
          baseUrl, templateProperties);
    }
    else
    {
      content = property.renderAndSet(propertyContext, renderer);
    }
    return content;
  }

  /**
   * Returns an index id only when short names are requested and the document has a name property:
   * the name is rendered and its normalized value is combined with the document's short-reference
   * flag. Any other case returns null.
   */
  private String calcIdForTableEntry(final PropertiesDocument doc,
      final boolean insertShortNames,
      final ConversionContext docConversionContext,
      final FragmentRenderer renderer, final DocumentProperty nameProperty)
  {
    final String id;
    if (insertShortNames && nameProperty != null)
    {
      nameProperty.renderAndSet(docConversionContext, renderer);
      final String nameValue = nameProperty.getNormalizedRenderedValue();
      final boolean isShortReference =
          RemappedProjectdocDocument.isShortReferenceDocument(doc);
      id = RemappedProjectdocDocument.createIndexId(nameValue, isShortReference);
    }
    else
    {
      id = null;
    }
    return id;
  }

  /**
   * Ends the tbody, the table and the wrapper div opened by init, leaving the index state
   * unchanged.
   */
  void close()
  {
    buffer.append("</tbody></table></div>\n");
  }

  /**
   * Closes the current table and then lets the index renderer write its final closing markup.
   */
  void closeFinally()
  {
    close();
    indexRenderer.closeFinally();
  }

  /**
   * Closes the current table and then the current index group, so that table markup sits inside
   * the group.
   */
  public void closeIndex()
  {
    close();
    indexRenderer.closeIndex();
  }

  /**
   * Opens a new table only when the index renderer reports that it started the index; false means
   * nothing was written and rows keep going into the current table.
   */
  public boolean initIndex(final String index)
  {
    final boolean initialized = indexRenderer.initIndex(index);
    if (initialized)
    {
      init();
    }
    return initialized;
  }

  public boolean reinitIndex(final String index)
  {
    // isRendered returns a normalized index or null; a non-null value closes the current table and
    // index group, starts the group again with the given index and opens a new table, while the
    // row counter keeps running.
    final String normIndex = indexRenderer.isRendered(index);
    if (normIndex != null)
    {
      closeIndex();
      indexRenderer.initNormIndex(index);
      init();
      return true;
    }
    return false;
  }
}
