/*
 * Looks for images in a property's rendered HTML and, when one carries descriptive text, records
 * that text as an artificial property of the document under the property name followed by '$'. The
 * handle method parses the value, checks each img element in document order and stops at the first
 * one with non-blank text. Parse failures are logged at debug level and treated as not handled.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.property;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePropertyValueHelper {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ImagePropertyValueHelper.class);

  // --- members --------------------------------------------------------------

  /**
   * The document currently processed.
   */
  private final ProjectdocDocument document;

  // ****************************** Initializer *******************************

  public ImagePropertyValueHelper(final ProjectdocDocument document) {
    this.document = document;
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  public boolean handle(final DocumentProperty property) {
    final String renderedValue = property.getRenderedValue();
    // A substring check skips the parse for values that contain no "<img " text.
    if (renderedValue.contains("<img ")) {
      try {
        final Element rootElement = ConfluenceDocumentParserHelper.parseForHtmlBody(renderedValue);
        if (null != rootElement) {
          final Elements images = rootElement.getElementsByTag("img");
          for (final Element image : images) {
            // The text falls back from data-text to alt to title; for an image with alt "Logo" and
            // title "x" but no data-text, "Logo" is used.
            String text = image.attr("data-text");
            if (StringUtils.isBlank(text)) {
              text = image.attr("alt");
            }
            if (StringUtils.isBlank(text)) {
              text = image.attr("title");
            }

            if (StringUtils.isNotBlank(text)) {
              createTextPropertyName(property, text);
              // Returns true once text is found, even when createTextPropertyName writes nothing
              // because the name is excluded.
              return true;
            }
          }
        }
      } catch (final Exception e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cannot parse value '{}' for image: {}/{}",
              new Object[] {renderedValue, e.getClass().getName(), e.getMessage()});
        }
      }
    }

    return false;
  }

  /**
   * Names already in normalized or text form get no extra property; for a property "Icon" the text
   * goes to "Icon$".
   */
  private void createTextPropertyName(final DocumentProperty property, final String text) {
    final String propertyName = property.getName();
    if (!PropertyName.isNormalizedOrTextProperty(propertyName)) {
      document.putPlainArtificial(propertyName + '$', text);
    }
  }
}
