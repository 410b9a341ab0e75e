/*
 * Turns the rendered HTML body of a macro into one properties document for each top-level
 * projectdoc section, so that a table macro can list sections as if they were documents.
 * createFakeDocuments parses the body, walks every div in document order, and keeps only the
 * outermost section divs that have a heading. It builds a property map from the property tables
 * and the short-description element that sit beside that heading. The heading text becomes the
 * name: an in-page anchor link when the section is visible, or a link to another page when it sits
 * inside a projectdoc-hide wrapper. Each resulting document is bound to the hosting page.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.section;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.VirtualConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only values given to the constructor and never changes them, so one instance can build
 * documents for any number of bodies of the same page.
 */
final class DocumentsFromSectionsBuilder
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(DocumentsFromSectionsBuilder.class);

  // --- members --------------------------------------------------------------

  private final I18NBean i18n;

  /**
   * The page hosting the macro; its id detects same-page locators and becomes the id of each built
   * document.
   */
  private final ConfluenceDocument confluenceDocument;

  /**
   * Prefix for links to other pages; "/pages/viewpage.action" is appended directly, so a trailing
   * slash here would produce a double slash in the link.
   */
  private final String baseUrl;

  // ****************************** Constructors ******************************

  DocumentsFromSectionsBuilder(final I18NBean i18n,
      final ConfluenceDocument confluenceDocument, final String baseUrl)
  {
    this.i18n = i18n;
    this.confluenceDocument = confluenceDocument;
    this.baseUrl = baseUrl;
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  List<PropertiesDocument> createFakeDocuments(final String body)
  {
    // A body that cannot be parsed yields an empty list rather than null, so callers can iterate
    // the result without a check.
    final Element rootElement = JSoupUtils.parseForHtmlBody(body);
    if (rootElement == null)
    {
      return Collections.emptyList();
    }

    // Collects divs at any depth; nested ones are filtered out below by isToplevelSection, so only
    // the outermost sections become documents.
    final Elements sectionElements = rootElement.getElementsByTag("div");
    if (sectionElements.isEmpty())
    {
      return Collections.emptyList();
    }

    final List<PropertiesDocument> documents = new ArrayList<>(64);

    for (final Element sectionElement : sectionElements)
    {
      // check top-level only
      if (!isToplevelSection(rootElement, sectionElement))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "The section element is skipped since it it not toplevel:\n{}",
              sectionElement.attributes());
        }
        continue;
      }

      final Element sectionHeading =
          JSoupUtils.fetchSectionTitleElement(sectionElement);
      if (sectionHeading == null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "The section element is skipped since it has no heading:\n{}",
              sectionElement.attributes());
        }
        continue;
      }

      // Evaluated before the id check because only shown sections need an anchor; hidden ones link
      // by page id instead.
      final boolean isShown = isShown(rootElement, sectionHeading);

      final String elementId = sectionHeading.id();
      // A shown section whose heading has no id is skipped, because its link would have no
      // fragment to point to.
      if (isShown && StringUtils.isBlank(elementId))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "The section element is skipped since it has no identifier for the anchor:\n{}",
              sectionElement.attributes());
        }
        continue;
      }

      final String propertyName = sectionHeading.text();
      if (StringUtils.isBlank(propertyName))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "The section element is skipped since the heading provides no property name:\n{}",
              sectionElement.attributes());
        }
        continue;
      }

      // Table properties are collected first, so the name put below overwrites any name row the
      // section's table declares.
      final Map<String, String> properties =
          findPropertiesAsSiblingTo(sectionHeading);

      final String nameName = i18n.getText("projectdoc.doctype.common.name");

      final String renderedName;
      if (isShown)
      {
        // Example: a heading with text "A<B" gives an anchor whose href is "#" plus the
        // URL-fragment encoding of the heading id, and whose text is "A&lt;B".
        renderedName = "<a href=\"#" + EncodingUtils.encodeUrlFragment(elementId) + "\">" + StringEscapeUtils.escapeHtml4(propertyName) + "</a>";
      }
      else
      {
        // The locator is searched from the heading up to the section element only, so a locator
        // placed outside the section is ignored.
        final Long pageId = fetchPageId(sectionElement, sectionHeading);
        // A missing or unparsable locator, or one naming this very page, leaves the escaped
        // heading text without any link.
        if (pageId == null || pageId.equals(confluenceDocument.getId()))
        {
          renderedName = StringEscapeUtils.escapeHtml4(propertyName);
        }
        else
        {
          // Example: locator 4711 on a page other than the host, with base URL "/wiki", links to
          // "/wiki/pages/viewpage.action?pageId=4711".
          renderedName = "<a href=\"" + baseUrl + "/pages/viewpage.action?pageId=" + pageId + "\">" + StringEscapeUtils.escapeHtml4(propertyName) + "</a>";
        }
      }

      properties.put(nameName, renderedName);

      final String shortDescriptionName =
          i18n.getText("projectdoc.doctype.common.shortDescription");
      // Extraction runs only when the entry is absent; a short description row from a table is
      // kept as it is, even when blank.
      if (null == properties.get(shortDescriptionName))
      {
        final String optionallyExtractedShortDescription =
            findExtractedShortDescriptionAsSiblingTo(sectionHeading);
        if (StringUtils.isNotBlank(optionallyExtractedShortDescription))
        {
          properties.put(shortDescriptionName,
              optionallyExtractedShortDescription);
        }
      }

      final PropertiesDocument document = createDocument(properties);
      documents.add(document);
    }

    return documents;
  }

  /**
   * True only for a div with the transcluded-content or section class that has no ancestor of
   * either class below the root; the root itself is never examined, so sections directly inside a
   * section-classed root still count.
   */
  private boolean isToplevelSection(final Element rootElement,
      final Element sectionElement)
  {
    // only consider projectdoc section elements
    if (!sectionElement.hasClass("projectdoc-transcluded-content")
        && !sectionElement.hasClass("projectdoc-section"))
    {
      return false;
    }

    for (Element parent = sectionElement.parent(); parent != null
        && parent != rootElement; parent = parent.parent())
    {
      if (parent.hasClass("projectdoc-section")
          || parent.hasClass("projectdoc-transcluded-content"))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Walks upward from the element's parent and returns the first non-blank locator attribute. The
   * element passed as rootElement is still checked and then ends the walk; if it is never met, the
   * walk continues to the top of the tree.
   */
  private Long fetchPageId(final Element rootElement, final Element element)
  {
    for (Element parent = element.parent(); parent != null; parent =
        parent.parent())
    {
      final String pageId = parent.attr("data-projectdoc-locator-pageid");
      if (StringUtils.isNotBlank(pageId))
      {
        try
        {
          return Long.parseLong(pageId);
        }
        catch (final NumberFormatException e)
        {
          return null;
        }
      }

      // This check comes after the attribute lookup, so a locator on the boundary element itself
      // still counts.
      if (parent == rootElement)
      {
        break;
      }
    }

    return null;
  }

  /**
   * Shown unless an ancestor from the element's parent up to and including rootElement carries
   * projectdoc-hide, the class SectionCompilerByReferenceMacro wraps around rejected pages.
   */
  private boolean isShown(Element rootElement, Element element)
  {
    for (Element parent = element.parent(); parent != null; parent =
        parent.parent())
    {
      if (parent.hasClass("projectdoc-hide"))
      {
        return false;
      }

      if (parent == rootElement)
      {
        break;
      }
    }

    return true;
  }

  /**
   * The exposed properties must act as being on the same page.
   * <p>
   * Don't rely on page id of table, but derive from section.
   * </p>
   *
   * @param sectionHeading
   *          the element representing the heading.
   * @return the properties as defined by the section.
   */
  private Map<String, String> findPropertiesAsSiblingTo(
      final Element sectionHeading)
  {
    // Insertion-ordered, so properties keep table order; a name repeated in a later table replaces
    // the value but keeps its first position.
    final Map<String, String> properties = new LinkedHashMap<>();

    // A sibling carrying the marker class is read directly; any other sibling is searched at every
    // depth for marked elements.
    for (final Element sibling : sectionHeading.siblingElements())
    {
      if (sibling.hasClass("projectdoc-selected-document-properties"))
      {
        populate(properties, sibling);
      }
      else
      {
        final Elements tables = sibling
            .getElementsByClass("projectdoc-selected-document-properties");
        for (final Element table : tables)
        {
          populate(properties, table);
        }
      }
    }

    return properties;
  }

  /**
   * Reads each table under root, including root itself when it is a table, row by row. The first
   * th gives the name as plain text and the first td gives the value as inner HTML, so markup such
   * as links is kept. Rows lacking either cell are skipped.
   */
  private void populate(final Map<String, String> properties,
      final Element root)
  {
    final Elements tables = root.getElementsByTag("table");
    for (final Element table : tables)
    {
      final Elements rows = table.getElementsByTag("tr");
      for (final Element row : rows)
      {
        final Element nameElement = row.getElementsByTag("th").first();
        if (nameElement != null)
        {
          final Element valueElement = row.getElementsByTag("td").first();
          if (valueElement != null)
          {
            final String name = nameElement.text();
            final String value = valueElement.html();
            properties.put(name, value);
          }
        }
      }
    }
  }

  /**
   * Extracts the short description from a sibling of the section heading.
   *
   * @param sectionHeading
   *          the element representing the heading.
   * @return the extracted short description or {@code null} if none is defined.
   */
  private String findExtractedShortDescriptionAsSiblingTo(
      final Element sectionHeading)
  {
    // Only the first sibling with the marker class is used; any later ones are ignored.
    for (final Element sibling : sectionHeading.siblingElements())
    {
      if (sibling.hasClass("projectdoc-short-description"))
      {
        // Changes the parsed tree in place before its HTML is taken.
        clean(sibling);
        return sibling.html();
      }
    }

    return null;
  }

  /**
   * Removes only direct span children; spans nested deeper stay in the result.
   */
  private void clean(final Element root)
  {
    for (final Element sibling : root.children())
    {
      if ("span".equals(sibling.tagName()))
      {
        sibling.remove();
      }
    }
  }

  /**
   * Each built document carries the hosting page's id and a virtual wrapper of the hosting page,
   * so every section document resolves to that page.
   */
  private PropertiesDocument createDocument(Map<String, String> properties)
  {
    final ProjectdocDocument projectdocDocument =
        new ProjectdocDocument(confluenceDocument.getId());
    for (final Map.Entry<String, String> entry : properties.entrySet())
    {
      projectdocDocument.put(entry.getKey(), entry.getValue());
    }

    final ConfluenceDocument fake =
        new VirtualConfluenceDocument(confluenceDocument);

    final PropertiesDocument propertiesDocument =
        new PropertiesDocument(fake, projectdocDocument);
    return propertiesDocument;
  }
}
