package de.cytetix.projectdoc.atlassian.confluence.macros.display.tour;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * The description of columns with their names derived from page names and the
 * link labels based on document properties.
 */
final class ChildPageReferenceColumns
{
  // ********************************* Inner Classes *****************************

  /**
   * Describes a column of the child page reference table.
   */
  static final class ChildPageReferenceColumn
  {
    private final String name;
    private final String pageNamePart;
    private final String linkLabel;
    private final String pageType;

    /**
     * Constructor with the name of the pages provided in Confluence. The page
     * name part is based of the name: <code><i>stem</i>-<i>name</i></code>
     * would be the resulting page name for the page. The link label is
     * <code>${<i>name</i>}</code>.
     * 
     * @param name
     *          the name of the columns that serves as the page name part and
     *          the reference to the document property.
     */
    private ChildPageReferenceColumn(final String name)
    {
      // Page name part is "-name". The link label is the property named like the column, and the
      // type is a plain page.
      this(name, calcPageNamePart(name), name, PAGE);
    }

    /**
     * Constructor.
     * 
     * @param name
     *          the name of the column.
     * @param pageNamePart
     *          the second part of the page title of linked pages.
     * @param linkLabel
     *          the document property to look up the label of the link to the
     *          page referenced.
     * @param pageType
     *          the type of the page.
     */
    private ChildPageReferenceColumn(final String name,
        final String pageNamePart, final String linkLabel,
        final String pageType)
    {
      this.name = name;
      this.pageNamePart = pageNamePart;
      this.linkLabel = linkLabel;
      this.pageType = pageType;
    }

    /**
     * Example: "summary" yields "-summary", to be appended to the stem.
     */
    private static String calcPageNamePart(final String name)
    {
      return '-' + name;
    }

    public String getLinkLabel()
    {
      return linkLabel;
    }

    /**
     * Calculates the name of the page depending on the
     * <code><i>stem</i><i>part</i></code> scheme, followed by
     * <code> - <i>parent</i></code> for subpages.
     *
     * @param pageNameStem
     *          the first part of the page name.
     * @param parentName
     *          the name of the parent page.
     * @return the name of the page reference in this column.
     */
    public String constuctPageName(final String pageNameStem,
        final String parentName)
    {
      // Example: stem "Guide", part "-summary", type subpage, parent "Intro" gives "Guide-summary
      // - Intro". Any other type leaves out the parent suffix.
      return pageNameStem + pageNamePart
          + (SUBPAGE.equals(pageType) ? " - " + parentName : "");
    }

    public String render(final BootstrapManager bootstrapManager,
        final SpaceAdminCenter spaceAdminCenter, final PageManager pageManager,
        final ProjectdocDocumentService storeService,
        final ConversionContext conversionContext,
        final FragmentRenderer renderer, final String pageNameStem,
        final ContentEntityObject entity, final String spaceKey)
    {
      final String parentName = entity.getTitle();
      final String pageTitle = constuctPageName(pageNameStem, parentName);

      // Returns null when no page with the computed title exists in the space, so the caller can
      // leave the cell empty.
      final Page page = pageManager.getPage(spaceKey, pageTitle);

      final String content;
      if (page != null)
      {
        final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
            page);
        final PropertiesLoadContext loadContext = PropertiesLoadContext
            .createWithContext(conversionContext);
        final ProjectdocDocument document = storeService.getDocumentFor(
            spaceAdminCenter, confluenceDocument, loadContext);

        content = renderLink(bootstrapManager, page, document,
            conversionContext, renderer);
      }
      else
      {
        content = null;
      }

      return content;
    }

    private String renderLink(final BootstrapManager bootstrapManager,
        final Page page, final ProjectdocDocument document,
        final ConversionContext conversionContext,
        final FragmentRenderer renderer)
    {
      final String url = bootstrapManager.getWebAppContextPath()
          + page.getUrlPath();

      // The buffer first receives the CSS selector written by calcEncodedLabel. The "\">" that
      // follows closes that attribute, so the label must be computed before anything else is
      // appended.
      final StringBuilder buffer = new StringBuilder(256);

      final String htmlEncodedLabel = calcEncodedLabel(conversionContext,
          renderer, page, document, buffer);

      buffer.append("\">");
      buffer.append("<div class=\"pd-document-property-value\">");
      buffer.append("<a href=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(url)).append("\" ")
          .append("data-projectdoc-id").append("=\"")
          .append(page.getId()).append("\">").append(htmlEncodedLabel)
          .append("</a>");
      buffer.append("</div>");

      final String linkMarkup = buffer.toString();
      return linkMarkup;
    }

    /**
     * The label comes from the property named by linkLabel and falls back to the HTML-encoded page
     * title if that property is missing. If the property is present but empty, "n/a" is shown
     * instead. Only when the property exists is a CSS selector written into the buffer.
     */
    private String calcEncodedLabel(final ConversionContext conversionContext,
        final FragmentRenderer renderer, final Page page,
        final ProjectdocDocument document, final StringBuilder buffer)
    {
      final String label;
      if (linkLabel != null && document != null)
      {
        // The document may be null if the store returns none for the page.
        final DocumentProperty property = document.getProperty(linkLabel);
        if (property != null)
        {
          final String propertyValue = property.renderAndSet(conversionContext,
              renderer);
          if (!MacroUtils.isEmpty(propertyValue))
          {
            label = propertyValue;
          }
          else
          {
            label = "n/a";
          }

          DisplayContentHelper.appendCssSelector(buffer, linkLabel,
              property.getValue());
        }
        else
        {
          label = EncodingUtils.htmlEncode(page.getDisplayTitle());
        }
      }
      else
      {
        label = EncodingUtils.htmlEncode(page.getDisplayTitle());
      }
      return label;
    }
  }

  // ********************************* Constants *********************************

  /**
   * Parameter value to create a column with the name of the page prefixed by
   * the stem.
   */
  public static final String PAGE = "page";

  /**
   * Parameter value to create a column with the name of the page prefixed by
   * the stem and parent page name.
   */
  public static final String SUBPAGE = "subpage";

  // ********************************* Fields ************************************

  private static final Pattern SPLIT_BY_PIPE = Pattern.compile("\\s*\\|\\s*");

  private final Map<String, ChildPageReferenceColumn> columns;

  // ****************************** Initialization *******************************

  /**
   * Default constructor. Creates an empty set of columns.
   */
  ChildPageReferenceColumns()
  {
    this.columns = new HashMap<>();
  }

  /**
   * Specific constructor for columns with custom specifications.
   * 
   * @param specification
   *          the specification of the involved columns.
   */
  ChildPageReferenceColumns(final String specification)
  {
    this.columns = parse(specification);
  }

  // *********************************** Code ***********************************

  private static Map<String, ChildPageReferenceColumn> parse(
      final String specification)
  {
    final Map<String, ChildPageReferenceColumn> columns = new HashMap<>();
    for (final String part : Utils.splitByComma(specification, false))
    {
      final int keyValueSeparatorIndex = part.indexOf('=');
      final ChildPageReferenceColumn column;
      if (keyValueSeparatorIndex == -1)
      {
        column = new ChildPageReferenceColumn(part);
      }
      else
      {
        final String name = part.substring(0, keyValueSeparatorIndex);
        // A trailing '=' with no value is treated like a bare name.
        if (keyValueSeparatorIndex == part.length() - 1)
        {
          column = new ChildPageReferenceColumn(name);
        }
        else
        {
          final String value = part.substring(keyValueSeparatorIndex + 1);
          final String[] valueParts = Utils.splitBy(value, SPLIT_BY_PIPE,
              false);
          final int length = valueParts.length;

          final String pageNamePart = calcString(name, valueParts, 0, length,
              ChildPageReferenceColumn.calcPageNamePart(name));
          // When a value is given but no label, the default label is the literal "n/a", not the
          // column name as with a bare name.
          final String linkLabel = calcString(name, valueParts, 1, length,
              "n/a");
          final String pageType = calcString(name, valueParts, 2, length, PAGE);

          column = new ChildPageReferenceColumn(name, pageNamePart, linkLabel,
              pageType);
        }
      }

      columns.put(column.name, column);
    }

    return columns;
  }

  /**
   * Returns the part at index if it exists and is not blank, otherwise the default.
   */
  private static String calcString(final String name,
      final String[] valueParts, final int index, final int length,
      final String defaultValue)
  {
    if (length > index)
    {
      final String value = valueParts[index];
      if (StringUtils.isNotBlank(value))
      {
        return value;
      }
    }
    return defaultValue;
  }

  @CheckForNull
  public ChildPageReferenceColumn getColumnFor(final String name)
  {
    return columns.get(name);
  }
}
