/*
 * Parses the macro body's XHTML with jsoup and feeds the first table body, row by row, into a
 * shared TourBuilder. The first row with th cells initializes the builder's columns and fixes the
 * index of the marker column; later rows depend on that index and column count. A row shorter than
 * the column count is added with its cell elements unchanged. A full row gets one cell turned into
 * a reference (a page reference, raw link HTML or, for an inline "#" anchor, nothing, which drops
 * the row), and its other cells are copied as inner HTML.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.tour;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.settings.Settings;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.LinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

final class TableParser
{
  // ****************************** Members **************************************

  private final Settings settings;

  /**
   * May be null; the builder maps it to a column index once the header row is seen.
   */
  private final String columnMarkerProperty;

  /**
   * -1 means no marker column, so the first usable link in each row becomes its reference. It
   * stays -1 until a header row is parsed.
   */
  private int markedColumnIndex = -1;

  private final TourBuilder builder;

  // ****************************** Constructor **********************************

  TableParser(final Settings settings, final String columnMarkerProperty,
      final TourBuilder builder)
  {
    this.settings = settings;
    this.columnMarkerProperty = columnMarkerProperty;
    this.builder = builder;
  }

  // ****************************** Methods **************************************

  void parse(final String pageBody)
  {
    final Document document = Jsoup.parse(pageBody);
    JSoupConfigurator.configureHtmlParsing(document);

    // Only the first matching tbody is used; a body without one returns without touching the
    // builder.
    final Elements elements = document.select("table > tbody");
    final Element rootElement = elements.first();
    if (rootElement == null)
    {
      return;
    }

    final List<Element> rowElements = fetchRows(rootElement);
    if (rowElements != null)
    {
      loadDocumentPropertiesFromTableRows(rowElements);
    }
  }

  private List<Element> fetchRows(final Element rootElement)
  {
    return rootElement.getElementsByTag("tr");
  }

  private void loadDocumentPropertiesFromTableRows(final List<Element> rowElements)
  {
    for (final Element rowElement : rowElements)
    {
      final List<Element> ths = rowElement.getElementsByTag("th");
      // Only the first header row initializes the builder. A later row of th cells falls to the
      // data branch and, having no td cells, becomes a short row with no cells.
      if (!ths.isEmpty() && !builder.isInitialized())
      {
        builder.initialize(extract(ths));
        markedColumnIndex = builder.getColumnIndexForProperty(columnMarkerProperty);
      }
      else
      {
        final List<Element> tds = rowElement.getElementsByTag("td");
        // Example: in a three-column table, a row with two td cells is added as a short row. Each
        // cell goes in as its jsoup Element, with no reference resolution.
        if (tds.size() < builder.getColumnCount())
        {
          final TourBuilder.Row row = builder.createRow(true);

          for (final Element td : tds)
          {
            row.add(td, td.attr("class"));
          }

          builder.add(row);
        }
        else
        {
          extractRow(tds);
        }
      }
    }
  }

  private void extractRow(final List<Element> tds)
  {
    final TourBuilder.Row row = builder.createRow();

    // Starts at -1 so the first increment yields index 0, comparable with markedColumnIndex.
    int counter = -1;

    for (final Element td : tds)
    {
      counter++;

      // A cell with a Jira macro never supplies the reference, even if it contains a link; it is
      // copied as inner HTML.
      if (containsJiraMacro(td))
      {
        // handled as a plain data cell
      }
      else if (markedColumnIndex ==  -1)
      {
        // use the first link found in the row as the reference.

        final Element anchor = td.getElementsByTag("a").first();
        // Once a reference is set, links in later cells are treated as ordinary data.
        if (anchor != null && row.isRefUnset())
        {
          final Object ref = createReference(anchor);
          if (ref != null)
          {
            row.add(ref, td.attr("class"));
            continue;
          }
          else
          {
            // A null reference (an inline "#" anchor) ends the method before builder.add, so the
            // whole row is dropped.
            return;
          }
        }
      }
      else if (markedColumnIndex ==  counter)
      {
        final Element anchor = td.getElementsByTag("a").first();
        // A marked cell without a link falls through and is stored as plain data.
        if (anchor != null)
        {
          final Object ref = createReference(anchor);
          if (ref != null)
          {
            row.add(ref, td.attr("class"));
            continue;
          }
          else
          {
            return;
          }
        }
      }

      handleDataCell(row, td);
    }

    builder.add(row);
  }

  private boolean containsJiraMacro(final Element td)
  {
    // A cell counts as Jira content if it carries a Jira macro name attribute or any data-jira-key
    // attribute.
    final Elements macros = td.getElementsByAttributeValue("data-macro-name", "jira");
    if (!macros.isEmpty())
    {
      return true;
    }

    final Elements spans = td.getElementsByAttribute("data-jira-key");
    return !spans.isEmpty();
  }

  private void handleDataCell(final TourBuilder.Row row, final Element td)
  {
    final String cell = JSoupUtils.getInnerHtml(td);
    row.add(cell, td.attr("class"));
  }

  private Object createReference(final Element anchor)
  {
    // Returns a PageRef for resolvable local pages, the anchor's outer HTML for other links, or
    // null for a bare "#".
    final String label = anchor.text();
    final String href = anchor.attr("href");

    if (StringUtils.isNotEmpty(href))
    {
      final String dataLinkedResourceId = anchor.attr("data-linked-resource-id");
      if (StringUtils.isNotEmpty(dataLinkedResourceId))
      {
        // Caution: Spaces can also have a dataLinkedResourceId!

        final String dataLinkedResourceType =
            anchor.attr("data-linked-resource-type");
        // Linked-resource ids from the editor are trusted as page ids unless the type is "space";
        // for example an id of "12345" gives pageId 12345 without any lookup.
        if (!"space".equals(dataLinkedResourceType))
        {
          final long pageId = Long.parseLong(dataLinkedResourceId);
          final TourBuilder.PageRef pageRef = new TourBuilder.PageRef(href, pageId, label);
          return pageRef;
        }
      }

      // Blank or non-local hrefs are kept as the anchor's own HTML, except "#", which cannot be
      // rendered.
      if (StringUtils.isBlank(href) || isNotLocalUrl(href))
      {
        if ("#".equals(href))
        {
          // Inline anchor. Cannot be rendered.
          return null;
        }

        return anchor.outerHtml();
      }

      // Local links are tried first for a page id in the URL, where group 1 holds the id.
      final Matcher pageIdMatcher = LinkUtils.PAGE_ID_PATTERN.matcher(href);
      if (pageIdMatcher.find())
      {
        final String pageIdString =
            pageIdMatcher.group(1);
        final long pageId = Long.parseLong(pageIdString);
        final TourBuilder.PageRef pageRef = new TourBuilder.PageRef(href, pageId, label);
        return pageRef;
      }

      // old style: /display/spacekey/pagetitle
      final Matcher matcher = LinkUtils.HREF_PATTERN.matcher(href);
      if (matcher.find())
      {
        final String space = matcher.group(1);
        // When group 1 is "display", group 2 is the space key and the reference points at that
        // space's home page. If there is no home page, the code falls through and treats "display"
        // itself as the space, with the link label as the title.
        if ("display".equals(space))
        {
          // Skip the "/display" prefix: this links to a space.
          final String spaceKey = matcher.group(2);
          final Page spaceHomePage = builder.fetchSpaceHomePage(spaceKey);
          if (spaceHomePage != null)
          {
            final String title = spaceHomePage.getTitle();
            final Page page = builder.fetchPage(spaceKey, title);
            final TourBuilder.PageRef pageRef = page != null
                ? new TourBuilder.PageRef(href, page.getId(), spaceKey, title, label)
                : new TourBuilder.PageRef(href, spaceKey, title, label);
            return pageRef;
          }
        }

        // The visible label, HTML-decoded, serves as the page title. If no page is found, the
        // reference keeps space and title but no id.
        final String title = EncodingUtils.htmlDecode(label);

        final Page page = builder.fetchPage(space, title);
        final TourBuilder.PageRef pageRef = page != null
            ? new TourBuilder.PageRef(href, page.getId(), space, title, label)
            : new TourBuilder.PageRef(href, space, title, label);

        return pageRef;
      }
    }

    return anchor.outerHtml();
  }

  /**
   * True only when the href does not start with '/' and is not the base URL or a path under it.
   * For a base URL of length 10, the base itself or the base plus "/page" count as local, while
   * the base plus "pedia" does not, because the character at index 10 is not '/'.
   */
  private boolean isNotLocalUrl(final String href)
  {
    final String baseUrl = settings.getBaseUrl();
    final int baseUrlLength = baseUrl.length();

    return (href.charAt(0) != '/') && (!href.startsWith(baseUrl)
        || ((href.length() != baseUrlLength)
            && ((href.length() > baseUrlLength)
                && (href.charAt(baseUrlLength) != '/'))));
  }

  /**
   * Builds one descriptor per th, in order, from the cell's inner HTML as title and its style
   * attribute.
   */
  private List<ColumnDescriptor> extract(final List<Element> ths)
  {
    final List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>(ths.size());
    for (final Element th : ths)
    {
      final String columnTitle = JSoupUtils.getInnerHtml(th);
      final String style = th.attr("style");

      final ColumnDescriptor column = new ColumnDescriptor(columnTitle, style);
      columns.add(column);
    }

    return columns;
  }

}
