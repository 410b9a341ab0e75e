/*
 * Builds a plain text form of a property value that contains Confluence links. The static toText
 * prefers the labels or page titles found in the stored value's ac:link elements, joined with
 * commas. Otherwise it falls back to the normalized rendered value. Parse failures are logged at
 * debug level and lead to the same fallback.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.property;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkPropertyValueHelper {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LinkPropertyValueHelper.class);

  // --- members --------------------------------------------------------------

  /**
   * The document currently processed.
   */
  private final ProjectdocDocument document;

  // ****************************** Initializer *******************************

  public LinkPropertyValueHelper(final ProjectdocDocument document) {
    this.document = document;
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  public static String toText(final String originalValue, final String renderedValue) {
    // A null result means no usable link text: values without links, links with neither label nor
    // page, and parse failures.
    final String text = toTextOnMatch(originalValue);
    if (text != null) {
      return text;
    } else {
      return Utils.normalizeRenderedValue(renderedValue);
    }
  }

  private static String toTextOnMatch(final String originalValue) {
    // The substring test skips parsing for values without an ac:link element.
    if (originalValue.contains("<ac:link ")) {
      try {
        final Element rootElement = ConfluenceDocumentParserHelper.parseForHtmlBody(originalValue);

        final StringBuilder buffer = new StringBuilder(128);
        final Elements linkElements = rootElement.getElementsByTag("ac:link");
        for (final Element linkElement : linkElements) {
          // The link's plain text body wins over the target page; a link labelled "Home" to the
          // page "Start" contributes "Home".
          final Elements labelElements = linkElement.getElementsByTag("ac:plain-text-link-body");
          final Element labelElement = labelElements.first();
          if (labelElement != null) {
            final String label = labelElement.text();
            buffer.append(label).append(", ");
          } else {
            final Elements pageElements = linkElement.getElementsByTag("ri:page");
            final Element pageElement = pageElements.first();
            if (pageElement != null) {
              // Without a label, the page title attribute is used; a link with no ri:page element
              // adds nothing.
              final String pageTitle = pageElement.attr("ri:content-title");
              buffer.append(pageTitle).append(", ");
            }
          }
        }
        // Each entry ends with ", ", which is cut off here, so two links "A" and "B" give "A, B".
        // An empty buffer returns null, and the caller then uses the rendered value.
        if (buffer.length() > 0) {
          buffer.setLength(buffer.length() - 2);
          return buffer.toString();
        }
      } catch (final Exception e) {
        // Parse errors are logged at debug level only and end in null.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cannot parse value '{}' for link: {}/{}",
              new Object[] {originalValue, e.getClass().getName(), e.getMessage()});
        }
      }
    }
    return null;
  }
}
