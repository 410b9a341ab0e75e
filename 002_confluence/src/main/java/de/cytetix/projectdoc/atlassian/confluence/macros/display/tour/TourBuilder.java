/*
 * Builds HTML listing pages and their document properties, either as a Confluence table or as a
 * definition list. Callers set options through the with* methods, call initialize with the column
 * descriptors, fill rows obtained from createRow, register them with add(Row) and then call
 * createContent. While rendering, a row holding a PageRef is resolved to a page, checked for view
 * permission and loaded as a document whose properties or column templates fill the cells. Other
 * rows, and rows whose page or document cannot be loaded, print their stored cells. With the
 * render-index parameter, output is split into one section per index key value.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.tour;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.ScrollOfficeSupport;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TableRenderMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DefaultPageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.TableHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderingTemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.util.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles the properties table.
 */
public class TourBuilder
{
  // ********************************* Constants *********************************

  private static final Logger LOG = LoggerFactory.getLogger(TourBuilder.class);

  // ********************************* Fields *********************************

  private final ProjectdocUser user;
  private final Locale locale;
  private final I18NBean i18n;
  /**
   * The content entity and the space key are handed only to child page reference columns when they
   * render; both stay null unless with and withSpaceKey are called.
   */
  private ContentEntityObject entity;
  private String spaceKey;

  private final BootstrapManager bootstrapManager;
  private final SpaceAdminCenter spaceAdminCenter;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;

  private final ProjectdocDocumentService storeService;

  /**
   * Column descriptors set by initialize; null until then, and createContent returns an empty
   * string while it is null. A cell's position in a Row matches the descriptor at the same index.
   */
  private List<ColumnDescriptor> columns;

  /**
   * Rows in the order they were added; rendering walks them in that order, and the index grouping
   * depends on it.
   */
  private final List<Row> rows = new ArrayList<Row>(32);

  private boolean renderCounterColumn;
  private boolean replaceTitleWithName;
  /**
   * Property rendered in place of the title when replaceTitleWithName is set; when blank, the
   * localized common name property is used instead.
   */
  private String replacePropertyName;
  /**
   * When no row yields a hit, renderAsTable returns an empty string if this flag is set, otherwise
   * the encoded text below if that text is not blank.
   */
  private boolean renderNoHitsAsBlank;
  private String renderNoHitsAsBlankText;

  private final XhtmlContentHandler xhtmlContent;

  private final Translation translation;

  /**
   * Starts as the no-argument instance and is replaced by withChildPageReferenceColumn;
   * renderCellVerbatim consults it by property name.
   */
  private ChildPageReferenceColumns childPageReferenceColumns = new ChildPageReferenceColumns();

  private final ProjectdocMacroContext macroContext;

  /**
   * When not null, column titles are resolved as property paths through SelectedPropertyPath
   * instead of as plain property names on the document.
   */
  private final SelectedPropertyPath.PathContext pathContext;

  // ****************************** Initializer *******************************

  public TourBuilder(ProjectdocUser user, Locale locale, I18NBean i18n,
      BootstrapManager bootstrapManager, SpaceAdminCenter spaceAdminCenter, SpaceManager spaceManager,
      PageManager pageManager, ProjectdocDocumentService storeService,
      XhtmlContentHandler xhtmlContent, Translation translation, ProjectdocMacroContext macroContext,
      final SelectedPropertyPath.PathContext pathContext)
  {
    this.user = user;
    this.locale = locale;
    this.i18n = i18n;

    this.bootstrapManager = bootstrapManager;
    this.spaceManager = spaceManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.pageManager = pageManager;
    this.storeService = storeService;
    this.xhtmlContent = xhtmlContent;
    this.translation = translation;

    this.macroContext = macroContext;

    this.pathContext = pathContext;
  }

  // ********************************* Classes *********************************

  /**
   * Holds the reference to a page.
   */
  public final static class PageRef
  {
    private final String url;

    /**
     * -1 marks a reference without a page id; then no data-projectdoc-id attribute is written.
     */
    private final long pageId;

    /**
     * When not null, fetchPage looks the page up by this space key and the title instead of by id.
     */
    private final String space;

    private final String title;

    private final String label;

    /**
     * Reference without an id: pageId becomes -1, so lookups are expected to go through space and
     * title.
     */
    PageRef(String url, String space, String title, String label)
    {
      this(url, -1, space, title, label);
    }

    PageRef(String url, long pageId, String space, String title, String label)
    {
      this.url = url;
      this.pageId = pageId;

      this.space = space;
      this.title = title;
      this.label = label;
    }

    /**
     * Id-only reference: space and title are null, so fetchPage resolves it by id, trying pages
     * first and then blog posts.
     */
    PageRef(String url, long pageId, String label)
    {
      this.url = url;
      this.pageId = pageId;

      this.space = null;
      this.title = null;
      this.label = label;
    }

    /**
     * Renders the reference as an anchor: encoded URL, the id attribute only when known, a title
     * attribute only when the title is not blank, and the HTML-encoded label. This is what a row
     * prints when no document is loaded for it.
     */
    @Override
    public String toString()
    {
      final StringBuilder buffer = new StringBuilder(64);
      buffer.append("<a href=\"").append(EncodingUtils.encodeHtmlAttributeValue(url)).append('"');
      if (pageId != -1)
      {
        buffer.append(' ').append("data-projectdoc-id").append("=\"").append(pageId)
            .append('"');
      }

      if (StringUtils.isNotBlank(this.title))
      {
        buffer.append(" title=\"").append(EncodingUtils.encodeHtmlAttributeValue(this.title))
            .append('"');
      }
      buffer.append('>').append(EncodingUtils.htmlEncode(this.label)).append("</a>");

      return buffer.toString();
    }
  }

  /**
   * A row of the table.
   */
  public final class Row
  {
    /**
     * First PageRef added to the row. It decides whether renderAsTable and renderAsDefinitionList
     * load a document for the row, and calcTitleLabel takes its fallback label from it.
     */
    private PageRef ref;

    /**
     * Cell values such as Strings, PageRefs or jsoup Elements; slots never filled stay null.
     */
    private final Object[] row;

    /**
     * CSS classes parallel to the cells, filled by add.
     */
    private final String[] classes;

    /**
     * Verbatim rows print their cells back to back without td wrappers.
     */
    private final boolean verbatim;

    /**
     * Index of the next slot that add writes to.
     */
    int current;

    /**
     * createRow passes the column count, so cell i renders under column i.
     */
    Row(int cellCount, boolean verbatim)
    {
      row = new Object[cellCount];
      classes = new String[cellCount];
      this.verbatim = verbatim;
    }

    int getColumnCount()
    {
      return row.length;
    }

    boolean isRefUnset()
    {
      return ref == null;
    }

    /**
     * Null cells are ignored, and any non-String cell such as a PageRef counts as content. String
     * cells count only if EmptyPageBodyHelper does not consider them blank, so a row holding only
     * nulls is empty.
     */
    boolean isEmpty()
    {
      for (final Object cell : row)
      {
        if (cell != null)
        {
          if (!(cell instanceof String))
          {
            return false;
          }

          final String stringContent = (String) cell;
          if (!EmptyPageBodyHelper.isBlankValue(stringContent))
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Table cell is not empty: {}", stringContent);
            }
            return false;
          }
        }
      }

      return true;
    }

    void add(Object cell)
    {
      add(cell, null);
    }

    /**
     * Fills the next slot; calling it more times than there are cells throws
     * ArrayIndexOutOfBoundsException. Blank style classes default to confluenceTd. Only the first
     * PageRef becomes the row reference: adding a link to page A and then one to page B leaves ref
     * pointing at A.
     */
    void add(Object cell, String styleClasses)
    {
      row[current] = cell;
      classes[current++] =
          StringUtils.isNotBlank(styleClasses) ? styleClasses : "confluenceTd";
      if (cell instanceof PageRef && ref == null)
      {
        ref = (PageRef) cell;
      }
    }

    /**
     * Plain rendering, used when no document is available: an optional counter cell, then each
     * cell's toString inside a td with the column's style and the class recorded by add.
     */
    void render(StringBuilder buffer, int rowCounter)
    {
      buffer.append("<tr>");

      if (renderCounterColumn)
      {
        buffer.append("\n    <td class=\"confluenceTd projectdoc-counter-column\">")
            .append(rowCounter).append("</td>");
      }

      if (verbatim)
      {
        renderVerbatim(buffer);
      }
      else
      {
        int columnCounter = -1;
        for (final Object cell : row)
        {
          buffer.append("<td");

          // The pre-increment walks the columns in step with the cells, starting at 0.
          final String style = columns.get(++columnCounter).getStyle();
          if (StringUtils.isNotBlank(style))
          {
            final String encodedStyle = EncodingUtils.encodeHtmlAttributeValue(style);
            buffer.append(" style=\"").append(encodedStyle).append('"');
          }

          buffer.append(" class=\"").append(classes[columnCounter]).append("\">").append(cell)
              .append("</td>");
        }
      }
      buffer.append("</tr>\n");
    }

    /**
     * Stops at the first null, so only the filled prefix of the row is printed; Elements print
     * their outer HTML.
     */
    private void renderVerbatim(StringBuilder buffer)
    {
      for (final Object cell : row)
      {
        if (cell == null)
        {
          break;
        }

        if (cell instanceof Element)
        {
          buffer.append(((Element) cell).outerHtml());
        }
        else
        {
          buffer.append(cell);
        }
      }
    }

    /**
     * Document-aware rendering. The row gets the highlight class that the transclusion context
     * assigns to this document id, and every cell is filled from the loaded document where
     * possible. Each td's class attribute is left open so that a branch can append property-based
     * CSS selectors before closing the tag.
     */
    public void render(StringBuilder buffer, int rowCounter, List<ColumnDescriptor> columns,
        PropertiesDocument propertiesDocument) throws PropertyPathRecursionException
    {
      final String highlightClass = TransclusionContext.getCssClassFor(
          macroContext.getConversionContext(), propertiesDocument.getDocumentId());

      buffer.append("<tr");
      if (StringUtils.isNotBlank(highlightClass))
      {
        buffer.append(" class=\"").append(EncodingUtils.encodeHtmlAttributeValue(highlightClass))
            .append('"');
      }
      buffer.append('>');

      if (verbatim)
      {
        renderVerbatim(buffer);
      }
      else
      {
        // Local column index, separate from the field that add advances.
        int current = 0;

        if (renderCounterColumn)
        {
          buffer.append("\n    <td class=\"confluenceTd projectdoc-counter-column\">")
              .append(rowCounter).append("</td>");
        }

        final ConversionContext conversionContext =
            propertiesDocument.createContext(macroContext.getConversionContext());
        // Localized names compared against the column title. A column titled like the title
        // property renders the page link, and the name property, or replacePropertyName, may
        // replace the link text.
        final String titlePropertyName =
            i18n.getText("projectdoc.doctype.common.title");
        final String selectedPropertyName =
            StringUtils.isNotBlank(replacePropertyName) ? replacePropertyName : i18n
                .getText("projectdoc.doctype.common.name");

        // The renderer, fetcher, normalizer and template adapter are created once per row and
        // shared by all of its cells.
        final FragmentRenderer renderer =
            FragmentRendererHelper.create(spaceAdminCenter, spaceManager, pageManager, xhtmlContent,
                propertiesDocument.getProjectdocDocument(), i18n);
        final StatefulDocumentPropertyFetcher propertyFetcher =
            new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager, pageManager,
                xhtmlContent, i18n);
        final PageFragmentNormalizer normalizer = new DefaultPageFragmentNormalizer(true);

        final TemplateProperties templateProperties =
            new RenderingTemplatePropertiesAdapter(propertiesDocument, conversionContext, renderer,
                pathContext);

        for (final Object cell : row)
        {
          final ColumnDescriptor column = columns.get(current);

          DocumentProperty property = null;

          buffer.append("<td");
          final String style = column.getStyle();
          if (StringUtils.isNotBlank(style))
          {
            final String encodedStyle = EncodingUtils.encodeHtmlAttributeValue(style);
            buffer.append(" style=\"").append(encodedStyle).append('"');
          }

          // The class attribute stays open here; each branch below finishes it with the closing
          // quote and bracket.
          buffer.append(" class=\"").append(classes[current++])
              .append(" pd-document-property-value-cell");

          final String baseUrl = bootstrapManager.getWebAppContextPath();
          // Plain-text column title rendered against this document; it serves as the property name
          // for every lookup in this cell.
          final String propertyName =
              column.getTitleAsPlainText(conversionContext, i18n, baseUrl, templateProperties);

          if (cell instanceof PageRef)
          {
            final PageRef ref = (PageRef) cell;

            final ProjectdocDocument projectdocDocument = propertiesDocument.getProjectdocDocument();

            // Title column: a link to the page whose text is the title or, when configured, the
            // replacement name property.
            if (titlePropertyName.equals(propertyName))
            {
              buffer.append("\"><div class=\"pd-document-property-value\">");
              renderLinkStart(buffer, ref, conversionContext, i18n, projectdocDocument);

              final String label =
                  calcTitleLabel(conversionContext, selectedPropertyName, projectdocDocument);
              buffer.append(label);
              buffer.append("</a>");
            }
            else
            {
              // Template columns pass the column title as both the property name and the cell
              // content to renderCellVerbatim, with no property lookup.
              if (column.isTemplate())
              {
                renderCellVerbatim(buffer, propertiesDocument, conversionContext, titlePropertyName,
                    renderer, propertyName, propertyName);
              }
              else
              {
                // Other columns of a linked row show the property value wrapped in the same link.
                // When the document lacks the property, the stored cell is printed unless empty;
                // that cell is an anchor from PageRef.toString.
                property = projectdocDocument.getProperty(propertyName);
                if (property != null)
                {
                  DisplayContentHelper.appendCssSelector(buffer, propertyName, property.getValue());

                  buffer.append("\">");

                  buffer.append("<div class=\"pd-document-property-value\">");
                  renderLinkStart(buffer, ref, conversionContext, i18n, projectdocDocument);

                  final String content = property.renderAndSet(conversionContext, renderer);
                  buffer.append(content);
                  buffer.append("</a>");
                }
                else
                {
                  buffer.append("\">");
                  final String cellContent = cell.toString();
                  if (!MacroUtils.isEmpty(cellContent))
                  {
                    buffer.append(cellContent);
                  }
                }
              }
            }

            buffer.append("</div>");
          }
          else
          {
            if (column.isTemplate())
            {
              renderCellVerbatim(buffer, propertiesDocument, conversionContext, titlePropertyName,
                  renderer, propertyName, propertyName);
            }
            else
            {
              // Non-blank stored text is treated as a template and rendered against the document.
              // Blank text falls back to the property named by the column.
              final String cellContent = cell.toString();
              if (!EmptyPageBodyHelper.isBlankValue(cellContent))
              {
                renderCell(buffer, propertiesDocument, conversionContext, titlePropertyName,
                    renderer, propertyName, cellContent);
              }
              else
              {
                // With a path context the column title is a property path that may reach other
                // documents; without one, the stateful fetcher looks the name up on this document.
                if (pathContext != null)
                {
                  final SelectedPropertyPath propertyPath =
                      SelectedPropertyPath.fromString(propertyName);
                  property = propertyPath.fetchProperty(pathContext, conversionContext,
                      propertiesDocument);
                }
                else
                {
                  property =
                      propertyFetcher.fetch(conversionContext, propertiesDocument, propertyName,
                          normalizer);
                }
                if (property != null)
                {
                  // The value is rendered before the selector is appended, and a section property
                  // gets the section wrapper class.
                  final String content = property.renderAndSet(conversionContext, renderer);
                  DisplayContentHelper.appendCssSelector(buffer, propertyName, property.getValue());

                  buffer.append("\">");

                  buffer.append("<div class=\"");
                  buffer.append(property.isSection() ? "pd-document-section-value"
                      : "pd-document-property-value");
                  buffer.append("\">");

                  // When the property renders blank, the stored blank cell is printed instead of
                  // the rendered content.
                  if (DocumentProperty.isBlankRendered(property))
                  {
                    buffer.append(cell);
                  }
                  else
                  {
                    buffer.append(content);
                  }

                  buffer.append("</div>");
                }
                else
                {
                  // No property found: renderCell with the blank text, which closes the tag and
                  // prints only child page content, if there is any.
                  renderCell(buffer, propertiesDocument, conversionContext, titlePropertyName,
                      renderer, propertyName, cellContent);
                }
              }
            }
          }

          buffer.append("</td>");
        }
      }

      buffer.append("</tr>\n");
    }

    /**
     * Compiles non-empty cell text as a RenderTemplate, renders its placeholders against this
     * document and the path context, and hands the result to renderCellVerbatim. Empty text passes
     * null, so only the tag is closed and any child page content is added.
     */
    private void renderCell(StringBuilder buffer, final PropertiesDocument propertiesDocument,
        final ConversionContext conversionContext, final String titlePropertyName,
        final FragmentRenderer renderer, final String propertyName, final String cellContent)
    {

      if (!MacroUtils.isEmpty(cellContent))
      {
        final RenderTemplate template = RenderTemplate.compile(cellContent);

        final TemplateProperties templateProperties =
            new RenderingTemplatePropertiesAdapter(propertiesDocument, conversionContext, renderer,
                pathContext);

        final String baseUrl = bootstrapManager.getWebAppContextPath();
        final String renderedValue =
            template.renderToString(conversionContext, i18n, baseUrl, templateProperties);
        renderCellVerbatim(buffer, propertiesDocument, conversionContext, titlePropertyName,
            renderer, propertyName, renderedValue);
      }
      else
      {
        renderCellVerbatim(buffer, propertiesDocument, conversionContext, titlePropertyName,
            renderer, propertyName, null);
      }
    }

    /**
     * Finishes the open td tag and appends content. If the column is registered as a child page
     * reference column and the document has a title, the rendered title serves as the page name
     * stem for the child reference rendering, together with the builder's entity and space key.
     * Non-null output is appended in place of the plain tag terminator, and non-empty cell content
     * follows in its own div.
     */
    private void renderCellVerbatim(StringBuilder buffer,
        final PropertiesDocument propertiesDocument, final ConversionContext conversionContext,
        final String titlePropertyName, final FragmentRenderer renderer,
        final String propertyName, final String cellContent)
    {
      String additionalCellContent = null;
      final ChildPageReferenceColumns.ChildPageReferenceColumn childPageRef =
          childPageReferenceColumns.getColumnFor(propertyName);
      if (childPageRef != null)
      {
        final ProjectdocDocument projectdocDocument = propertiesDocument.getProjectdocDocument();
        final DocumentProperty titleProperty = projectdocDocument.getProperty(titlePropertyName);
        if (titleProperty != null)
        {
          final String pageNameStem = titleProperty.renderAndSet(conversionContext, renderer);
          final String renderedContent =
              childPageRef.render(bootstrapManager, spaceAdminCenter, pageManager,
                  storeService, conversionContext, renderer, pageNameStem, entity, spaceKey);
          if (renderedContent != null)
          {
            additionalCellContent = renderedContent;
          }
        }
      }

      if (additionalCellContent == null)
      {
        buffer.append("\">");
      }
      else
      {
        buffer.append(additionalCellContent);
      }

      if (!MacroUtils.isEmpty(cellContent))
      {
        buffer.append("<div>").append(cellContent).append("</div>");
      }

    }

    /**
     * Opens an anchor to the referenced page and adds the id attribute when it is known.
     * TooltipHelper then writes into the still-open tag through its prepender buffer before the
     * tag is closed. The caller appends the link text and the closing anchor.
     */
    private void renderLinkStart(StringBuilder buffer, final PageRef ref,
        final ConversionContext conversionContext, final I18NBean i18n,
        final ProjectdocDocument projectdocDocument)
    {
      buffer.append("<a href=\"").append(EncodingUtils.encodeHtmlAttributeValue(ref.url))
          .append("\"");

      if (ref.pageId != -1)
      {
        buffer.append(' ').append("data-projectdoc-id").append("=\"").append(ref.pageId)
            .append('"');
      }

      final FragmentRenderer renderer =
          FragmentRendererHelper.create(spaceAdminCenter, spaceManager, pageManager, xhtmlContent,
              projectdocDocument, i18n);
      final TooltipHelper tooltipHelper = new TooltipHelper(i18n, renderer);
      tooltipHelper.renderTooltip(TooltipHelper.Buffer.prepender(buffer), projectdocDocument,
          conversionContext);

      buffer.append("\">");
    }

    /**
     * Returns the rendered replacement property when replaceTitleWithName is set and the document
     * has that property. Otherwise it returns the label of the row's first PageRef, held in the
     * enclosing Row's ref field, not the cell passed to render.
     */
    private String calcTitleLabel(final ConversionContext conversionContext,
        String selectedPropertyName, final ProjectdocDocument projectdocDocument)
    {
      final String label;
      if (TourBuilder.this.replaceTitleWithName)
      {
        final DocumentProperty property = projectdocDocument.getProperty(selectedPropertyName);
        if (property != null)
        {
          final FragmentRenderer renderer =
              FragmentRendererHelper.create(spaceAdminCenter, spaceManager, pageManager,
                  xhtmlContent, projectdocDocument, i18n);
          label = property.renderAndSet(conversionContext, renderer);
        }
        else
        {
          label = ref.label;
        }
      }
      else
      {
        label = ref.label;
      }
      return label;
    }
  }

  // ************************************ Code ************************************

  public TourBuilder withRenderTableColumn(boolean renderCounterColumn)
  {
    // Enables the leading counter column in the header and in every rendered row.
    this.renderCounterColumn = renderCounterColumn;
    return this;
  }

  public TourBuilder withReplaceTitleWithName(boolean replaceTitleWithName)
  {
    this.replaceTitleWithName = replaceTitleWithName;
    return this;
  }

  public TourBuilder withReplacePropertyName(String replacePropertyName)
  {
    this.replacePropertyName = replacePropertyName;
    return this;
  }

  public TourBuilder withRenderNoHitsAsBlank(boolean renderNoHitsAsBlank)
  {
    this.renderNoHitsAsBlank = renderNoHitsAsBlank;
    return this;
  }

  public TourBuilder withRenderNoHitsAsBlankText(final String renderNoHitsAsBlankText)
  {
    this.renderNoHitsAsBlankText = renderNoHitsAsBlankText;
    return this;
  }

  public TourBuilder withChildPageReferenceColumn(final String childPageReferenceColumn)
  {
    // Replaces any earlier child page reference configuration rather than adding to it.
    childPageReferenceColumns = new ChildPageReferenceColumns(childPageReferenceColumn);
    return this;
  }

  public TourBuilder with(ContentEntityObject entity)
  {
    // Content entity passed on to child page reference rendering.
    this.entity = entity;
    return this;
  }

  public TourBuilder withSpaceKey(String spaceKey)
  {
    this.spaceKey = spaceKey;
    return this;
  }

  public void initialize(List<ColumnDescriptor> columns)
  {
    // Must run before createRow, getColumnCount or rendering; the given list itself is stored.
    this.columns = columns;
  }

  public int getColumnIndexForProperty(String propertyName)
  {
    // Linear search over the plain-text column titles that returns the zero-based position. For
    // columns Title and Status, "Status" gives 1; blank names or no match give -1.
    int counter = 0;
    if (!StringUtils.isBlank(propertyName))
    {
      for (final ColumnDescriptor column : this.columns)
      {
        final String name = column.getTitleAsPlainText();
        if (propertyName.equals(name))
        {
          return counter;
        }

        counter++;
      }
    }
    return -1;
  }

  public boolean isInitialized()
  {
    return this.columns != null;
  }

  public int getColumnCount()
  {
    // Requires initialize to have been called.
    return columns.size();
  }

  public String createContent(boolean renderAsDefinitionList, TableHelper.CssInfo cssInfo)
      throws PropertyPathRecursionException
  {
    // Not initialized: there is nothing to render.
    if (columns == null)
    {
      return "";
    }

    // A definition list needs two cells per row, checked on the first row only: cell 0 becomes the
    // term and cell 1 the description. Otherwise, or when there are no rows, a table is rendered.
    if (renderAsDefinitionList && rows.size() > 0 && rows.get(0).getColumnCount() == 2)
    {
      return renderAsDefinitionList(cssInfo.getCssClass());
    }

    return renderAsTable(cssInfo);
  }

  private String renderAsDefinitionList(String dlClass)
  {
    // The list is opened lazily by the first row that prints something, so skipped rows never open
    // it.
    final DisplayAsDefinitionList display = new DisplayAsDefinitionList(macroContext, dlClass);

    final String titlePropertyName = i18n.getText("projectdoc.doctype.common.title");
    final String selectedPropertyName =
        StringUtils.isNotBlank(replacePropertyName) ? replacePropertyName : i18n
            .getText("projectdoc.doctype.common.name");

    final String indexKeyPropertyName = i18n.getText("projectdoc.doctype.common.indexKey");

    boolean initialized = false;

    // With render-index, rows that cannot be loaded as documents are dropped, and the remaining
    // documents are grouped by their index key.
    final boolean renderIndex = macroContext.getParameterAsBoolean("render-index", false);
    String lastIndex = null;

    for (final Row row : rows)
    {
      final PageRef ref = row.ref;
      if (ref != null)
      {
        // A page that cannot be found falls back to the row's stored cells unless indexing is on.
        final AbstractPage page = fetchPage(ref);
        if (page == null)
        {
          if (renderIndex)
          {
            continue;
          }

          if (!initialized)
          {
            display.init();
            initialized = true;
          }
          display.renderValue(row.row[0], row.row[1]);
          continue;
        }

        // Pages the current user may not view are left out entirely.
        if (!user.hasPermissionsToView(page))
        {
          continue;
        }

        // Non-Page results, such as blog posts found by id, are printed from their stored cells.
        if (!(page instanceof Page))
        {
          if (renderIndex)
          {
            continue;
          }

          if (!initialized)
          {
            display.init();
            initialized = true;
          }
          display.renderValue(row.row[0], row.row[1]);
          continue;
        }

        final ConfluenceDocument confluenceDocument = new PageConfluenceDocument((Page) page);
        final ConversionContext conversionContext = confluenceDocument.createContext();
        final PropertiesLoadContext loadContext =
            PropertiesLoadContext.createWithContext(conversionContext);
        final ProjectdocDocument projectdocDocument =
            storeService.getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);
        if (projectdocDocument == null)
        {
          if (renderIndex)
          {
            continue;
          }

          if (!initialized)
          {
            display.init();
            initialized = true;
          }
          display.renderValue(row.row[0], row.row[1]);
          continue;
        }

        final PropertiesDocument document =
            new PropertiesDocument(confluenceDocument, projectdocDocument);

        if (renderIndex)
        {
          // A new index section opens only when the value sorts after the previous one, ignoring
          // case. After "A", the value "b" opens a section while "a" stays in "A". Rows are
          // therefore expected in index order, and documents with a blank index key stay in the
          // current section.
          final DocumentProperty indexProperty = document.getProperty(indexKeyPropertyName);
          if (!DocumentProperty.isBlankOriginal(indexProperty))
          {
            final String index = indexProperty.getNormalizedOriginalValue();
            if (lastIndex == null)
            {
              display.init();
              initialized = true;
              display.initIndex(index);
              lastIndex = index;
            }
            else if (lastIndex.compareToIgnoreCase(index) < 0)
            {
              display.closeIndex();
              display.initIndex(index);
              lastIndex = index;
            }
          }
        }
        else if (!initialized)
        {
          display.init();
          initialized = true;
        }

        final ConversionContext macroConversationContext =
            document.createContext(macroContext.getConversionContext());

        // The term links to the page and holds the rendered first cell; the description holds the
        // rendered second cell.
        final String renderedValueDt =
            "<a href=\"" + EncodingUtils.encodeHtmlAttributeValue(ref.url) + "\">"
                + renderValue(document, macroConversationContext, row, 0, titlePropertyName, selectedPropertyName) + "</a>";
        final String renderedValueDd =
            renderValue(document, macroConversationContext, row, 1, titlePropertyName, selectedPropertyName);
        display.renderValue(renderedValueDt, renderedValueDd);
      }
      else
      {
        if (!initialized)
        {
          display.init();
          initialized = true;
        }
        // Rows without a page reference print their two stored cells.
        display.renderValue(row.row[0], row.row[1]);
      }
    }

    display.close();

    // When the display reports nothing added, for example because every page was hidden by
    // permissions, a no-permission fragment is returned.
    if (display.isEmpty())
    {
      return MacroUtils.noPermissionHtmlFragment();
    }

    return display.toString();
  }

  /**
   * Chooses how one definition-list cell is rendered. For blank stored text it uses the column
   * template, if any, or else the column's property. For non-blank text it uses the column
   * template or the text compiled as a template. With placeholders, the template is rendered.
   * Without placeholders, the text is returned unchanged, except in the title column with
   * replaceTitleWithName set, where the rendered name replaces it.
   */
  private String renderValue(final PropertiesDocument document,
      final ConversionContext conversionContext, final Row row, final int index,
      final String titlePropertyName, final String namePropertyName)
  {
    String renderedValue = null;
    final String cellContent = Objects.toString(row.row[index]);
    if (EmptyPageBodyHelper.isBlankValue(cellContent))
    {
      final ColumnDescriptor columnDescriptor = columns.get(index);
      if (columnDescriptor.isTemplate())
      {
        final RenderTemplate template = columnDescriptor.getRenderTemplate();
        renderedValue = renderTemplateValue(document, conversionContext, template);
      }
      else
      {
        renderedValue =
            renderValue(document, conversionContext, index, titlePropertyName, namePropertyName);
      }
    }
    else
    {
      final ColumnDescriptor columnDescriptor = columns.get(index);

      final RenderTemplate template =
          columnDescriptor.isTemplate() ? columnDescriptor.getRenderTemplate() : RenderTemplate
              .compile(cellContent);

      if (template.getPlaceholdersAsSet().isEmpty())
      {
        final DocumentProperty property =
            calcProperty(document, conversionContext, index);
        if (property != null && replaceTitleWithName && titlePropertyName.equals(property.getName()))
        {
          renderedValue =
              renderValue(document, conversionContext, titlePropertyName, namePropertyName,
                  property);
        }
        else
        {
          return cellContent;
        }
      }
      else
      {
        renderedValue = renderTemplateValue(document, conversionContext, template);
      }
    }
    return renderedValue;
  }

  /**
   * Renders a template against the document with a fresh renderer and the builder's path context,
   * so placeholders resolve to document properties.
   */
  private String renderTemplateValue(final PropertiesDocument document,
      final ConversionContext conversionContext, final RenderTemplate template)
  {
    final FragmentRenderer renderer =
        FragmentRendererHelper.create(spaceAdminCenter, spaceManager, pageManager, xhtmlContent,
            document.getProjectdocDocument(), i18n);

    final TemplateProperties templateProperties =
        new RenderingTemplatePropertiesAdapter(document, conversionContext, renderer, pathContext);

    final String baseUrl = bootstrapManager.getWebAppContextPath();
    final String renderedValue =
        template.renderToString(conversionContext, i18n, baseUrl, templateProperties);
    return renderedValue;
  }

  private String renderValue(final PropertiesDocument document,
      final ConversionContext conversionContext, final int index, final String titlePropertyName,
      final String namePropertyName)
  {
    final DocumentProperty property = calcProperty(document, conversionContext, index);
    return renderValue(document, conversionContext, titlePropertyName, namePropertyName, property);
  }

  /**
   * Renders the property itself, or the name property instead when three things hold:
   * replaceTitleWithName is set, this property is the title, and the name property has a non-blank
   * original value. Returns null for a missing property.
   */
  private String renderValue(final PropertiesDocument document,
      final ConversionContext conversionContext, final String titlePropertyName,
      final String namePropertyName, final DocumentProperty property)
  {
    if (property != null)
    {
      DocumentProperty value = property;
      if (replaceTitleWithName && titlePropertyName.equals(value.getName()))
      {
        final DocumentProperty nameProperty = document.getProperty(namePropertyName);
        if (!DocumentProperty.isBlankOriginal(nameProperty))
        {
          value = nameProperty;
        }
      }

      final FragmentRenderer renderer =
          FragmentRendererHelper.create(spaceAdminCenter, spaceManager, pageManager, xhtmlContent,
              document.getProjectdocDocument(), i18n);

      return value.renderAndSet(conversionContext, renderer);
    }

    return null;
  }

  private DocumentProperty calcProperty(final PropertiesDocument document,
      final ConversionContext conversionContext, final int index)
  {
    // The column's plain-text title serves as the property name.
    final ColumnDescriptor column = columns.get(index);
    final String propertyName = column.getTitleAsPlainText();

    return calcProperty(document, conversionContext, propertyName);
  }

  private DocumentProperty calcProperty(final PropertiesDocument document,
      final ConversionContext conversionContext, final String propertyName)
  {
    final DocumentProperty property;
    // A path context lets the name be a property path; otherwise the property is looked up
    // directly on the document.
    if (pathContext != null)
    {
      final SelectedPropertyPath propertyPath = SelectedPropertyPath.fromString(propertyName);
      property = propertyPath.fetchProperty(pathContext, conversionContext, document);
    }
    else
    {
      property = document.getProperty(propertyName);
    }
    return property;
  }

  private String renderAsTable(TableHelper.CssInfo cssInfo) throws PropertyPathRecursionException
  {
    final String tableClass = cssInfo.getCssClass();

    final StringBuilder buffer = new StringBuilder(4 * 1024);

    final String indexKeyPropertyName = i18n.getText("projectdoc.doctype.common.indexKey");

    // Stays true until a row with a viewable page, or a non-blank row, is seen; it decides the
    // no-hits handling at the end.
    boolean empty = true;
    // Counts every row, including skipped ones, so hiding the second of three rows makes the
    // visible rows show 1 and 3.
    int rowCounter = 0;

    boolean initialized = false;

    // Writes into the same buffer; each index section gets its own heading and its own table.
    final IndexRenderer indexRenderer = new IndexRenderer(buffer, macroContext);

    final boolean renderIndex = macroContext.getParameterAsBoolean("render-index", false);
    String lastIndex = null;

    for (final Row row : rows)
    {
      rowCounter++;

      final PageRef ref = row.ref;
      if (ref != null)
      {
        final AbstractPage page = fetchPage(ref);
        // A page that cannot be found falls through to the code below, where the row is printed
        // from its stored cells and counts as a hit only if it is not empty.
        if (page == null)
        {
          // fall through to output as non document
        }
        else if (!user.hasPermissionsToView(page))
        {
          continue;
        }
        else
        {
          // A viewable page counts as a hit even when render-index later drops its row.
          empty = false;

          if (!(page instanceof Page))
          {
            if (renderIndex)
            {
              continue;
            }

            if (!initialized)
            {
              renderTableHead(buffer, cssInfo, tableClass);
              initialized = true;
            }
            row.render(buffer, rowCounter);
            continue;
          }

          final ConfluenceDocument confluenceDocument = new PageConfluenceDocument((Page) page);
          final ConversionContext conversionContext = confluenceDocument.createContext();
          final PropertiesLoadContext loadContext =
              PropertiesLoadContext.createWithContext(conversionContext);
          final ProjectdocDocument projectdocDocument =
              storeService.getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);
          if (projectdocDocument == null)
          {
            if (renderIndex)
            {
              continue;
            }

            if (!initialized)
            {
              renderTableHead(buffer, cssInfo, tableClass);
              initialized = true;
            }
            row.render(buffer, rowCounter);
            continue;
          }

          final PropertiesDocument document =
              new PropertiesDocument(confluenceDocument, projectdocDocument);

          if (renderIndex)
          {
            // Same grouping rule as the definition list: a section opens when the index key sorts
            // after the previous one, ignoring case, and the first section also opens the first
            // table.
            final DocumentProperty indexProperty = document.getProperty(indexKeyPropertyName);
            if (!DocumentProperty.isBlankOriginal(indexProperty))
            {
              final String index = indexProperty.getNormalizedOriginalValue();
              if (lastIndex == null)
              {
                initialized = true;
                initIndex(indexRenderer, cssInfo, tableClass, index);
                lastIndex = index;
              }
              else if (lastIndex.compareToIgnoreCase(index) < 0)
              {
                closeIndex(indexRenderer);
                initIndex(indexRenderer, cssInfo, tableClass, index);
                lastIndex = index;
              }
            }
          }
          else if (!initialized)
          {
            renderTableHead(buffer, cssInfo, tableClass);
            initialized = true;
          }

          // Rows with a loaded document are rendered cell by cell from its properties.
          row.render(buffer, rowCounter, columns, document);
          continue;
        }
      }

      // Empty stays true only while every row reaching this point is blank.
      empty = row.isEmpty() ? empty : false;

      if (!initialized)
      {
        renderTableHead(buffer, cssInfo, tableClass);
        initialized = true;
      }
      row.render(buffer, rowCounter);
    }

    // On no hits, the blank flag takes precedence over the replacement text; without either, the
    // table built so far is returned.
    if (empty)
    {
      if (renderNoHitsAsBlank)
      {
        return "";
      }

      if (StringUtils.isNotBlank(renderNoHitsAsBlankText))
      {
        return EncodingUtils.htmlEncode(renderNoHitsAsBlankText);
      }
    }

    // With index sections, the last open section is closed, which also writes its table foot;
    // otherwise the single table is closed.
    if (lastIndex != null)
    {
      closeIndex(indexRenderer);
    }
    else
    {
      renderTableFoot(buffer);
    }

    return buffer.toString();
  }

  private void initIndex(final IndexRenderer indexRenderer, TableHelper.CssInfo cssInfo,
      String tableClass, final String index)
  {
    // Starts an index section and writes a new table head inside it.
    indexRenderer.initIndex(index);
    renderTableHead(indexRenderer.getBuffer(), cssInfo, tableClass);
  }

  private void closeIndex(final IndexRenderer indexRenderer)
  {
    // The table inside the section is closed before the section itself, keeping the markup nested.
    renderTableFoot(indexRenderer.getBuffer());
    indexRenderer.closeIndex();
  }

  private void renderTableHead(StringBuilder buffer, TableHelper.CssInfo cssInfo,
      String tableClass)
  {
    // ScrollOfficeSupport output, when activated, is placed ahead of the table wrapper.
    ScrollOfficeSupport.renderScrollOfficeTableSupportIfActivated(macroContext,
        cssInfo.getColumnsAttribute(), cssInfo.getCssClass(), buffer);

    buffer
        .append("<div class=\"table-wrap\">\n")
        .append("<table class=\"wrapped confluenceTable");
    if (StringUtils.isNotEmpty(tableClass))
    {
      buffer.append(" ").append(EncodingUtils.encodeHtmlAttributeValue(tableClass));
    }
    buffer.append("\">\n");

    // The suppress-table-heading property omits the whole thead; tbody is opened in either case.
    if (!macroContext.getPropertyAsBoolean("suppress-table-heading", false))
    {
      buffer.append("<thead><tr>");

      {
        // Column numbers include the counter column, so with it enabled the first property column
        // uses style index 1 in cssInfo.
        int columnNumber = 0;
        if (renderCounterColumn)
        {
          buffer.append("\n    <th class=\"confluenceTh projectdoc-counter-column\"");
          cssInfo.appendColumnStyle(buffer, columnNumber);

          final TableRenderMode tableRenderMode = new TableRenderMode(macroContext, translation);
          final String counterColumnHeading = tableRenderMode.calcCounterColumnHeading();

          buffer.append(">").append(counterColumnHeading).append("</th>");
          columnNumber++;
        }

        for (final ColumnDescriptor column : columns)
        {
          final String propertyName = column.getTitleAsPlainText();
          // The header text is the possibly replaced and translated title, and the CSS selector is
          // derived from that same label.
          final String tableHeaderLabel = calcTableHeaderLabel(propertyName);

          buffer.append("\n    <th class=\"confluenceTh");

          DisplayContentHelper.appendCssSelector(buffer, tableHeaderLabel);
          buffer.append('"');

          cssInfo.appendColumnStyle(buffer, columnNumber);

          final String style = column.getStyle();
          if (StringUtils.isNotBlank(style))
          {
            final String encodedStyle = EncodingUtils.encodeHtmlAttributeValue(style);
            buffer.append(" style=\"").append(encodedStyle).append('"');
          }

          buffer.append('>').append(EncodingUtils.htmlEncode(tableHeaderLabel)).append("</th>");

          columnNumber++;
        }

      }

      buffer.append("</tr></thead>\n");
    }

    buffer.append("<tbody>\n");
  }

  private void renderTableFoot(StringBuilder buffer)
  {
    buffer.append("</tbody></table></div>\n");
  }

  private String calcTableHeaderLabel(String propertyName)
  {
    // When replaceTitleWithName is set, the title column is labelled with the localized name text;
    // the result is then passed through the translation.
    String label = propertyName;

    if (replaceTitleWithName)
    {
      final String titlePropertyName = i18n.getText("projectdoc.doctype.common.title");
      if (propertyName.equals(titlePropertyName))
      {
        label = i18n.getText("projectdoc.doctype.common.name");
      }
    }

    label = translation.translate(label);

    return label;
  }

  public Page fetchPage(final String spaceKey, final String title)
  {
    return pageManager.getPage(spaceKey, title);
  }

  public AbstractPage fetchPage(final PageRef ref)
  {
    // Space and title take precedence; otherwise the id is tried as a page and then as a blog
    // post, giving null if neither exists.
    if (ref.space != null)
    {
      return pageManager.getPage(ref.space, ref.title);
    }

    AbstractPage page = pageManager.getPage(ref.pageId);
    if (page == null)
    {
      page = pageManager.getBlogPost(ref.pageId);
    }
    return page;
  }

  @CheckForNull
  public Page fetchSpaceHomePage(final String spaceKey)
  {
    // Returns null when the space key is unknown.
    final Space space = spaceManager.getSpace(spaceKey);
    if (space != null)
    {
      return space.getHomePage();
    }
    return null;
  }

  // ********************************* Content utilities *********************************

  public void add(Row row)
  {
    // Rows are appended as given and rendered in this order.
    rows.add(row);
  }

  public Row createRow()
  {
    return createRow(false);
  }

  public Row createRow(boolean verbatim)
  {
    // The row gets one slot per column, so initialize must have been called first.
    return new Row(columns.size(), verbatim);
  }
}
