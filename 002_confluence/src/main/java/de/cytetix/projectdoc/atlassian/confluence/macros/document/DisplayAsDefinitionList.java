/*
 * Writes a document's properties into the shared buffer as a definition list, or, when the quirk
 * flag is set, as an unordered list of bold name and span value pairs. Callers invoke init once to
 * open the optional doctype box, the wrapping div and the list, then renderProperty for each
 * property, then close, and finally read the markup with toString. Skipping init or close leaves
 * unbalanced tags. The flag chosen in the constructor fixes the list tag used by both init and
 * close, so the opening and closing tags always match.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders metadata of a document as an HTML list.
 */
class DisplayAsDefinitionList
    extends AbstractDocumentPropertiesRenderer
{
  // ********************************* Fields *********************************

  static final String ID = "definition-list";

  /**
   * Fixed at construction, this selects ul/li markup instead of dl/dt/dd in every method that
   * writes tags.
   */
  private final boolean definitionListQuirkModeEnabled;

  // ****************************** Constructors ******************************

  /**
   * Creates a new builder for the HTML output of the document properties.
   *
   * @param macroContext holds conventional access to all parameters on the
   *          macro.
   * @param cssClass the CSS class specified in the macro.
   * @param doctype the ID of the document type.
   * @param accessId the access level in as ID.
   * @param definitionListQuirkModeEnabled tells whether tags of an unordered
   *          list are used (in contrast to tags of a definition list).
   */
  public DisplayAsDefinitionList(final ProjectdocMacroContext macroContext,
      final String cssClass, final String doctype, final String accessId,
      final boolean definitionListQuirkModeEnabled)
  {
    super(macroContext, cssClass, doctype, accessId);
    this.definitionListQuirkModeEnabled = definitionListQuirkModeEnabled;
  }

  // ********************************* Methods ********************************

  @Override
  public void init()
  {
    if (!hideDoctype)
    {
      DisplayHelper.renderDoctypeDiv(doctype, buffer);
    }

    buffer.append("<div");
    // A blank id writes no id attribute; otherwise the id is normalized against the conversion
    // context before it is written.
    if (StringUtils.isNotBlank(id))
    {
      final String uniqueId =
          EncodingUtils.normalizeHtmlElementId(conversionContext, id);
      buffer.append(" id='").append(uniqueId).append('\'');
    }
    buffer.append(" class='");
    // appendProperties writes the class value, closes the quote itself and adds the data
    // attributes, so only the end of the tag is appended afterwards.
    final String printCss = appendProperties();
    buffer.append(">\n");

    // printCss is "noprint " or empty, so the list is hidden in print exactly when the wrapper is.
    buffer.append("  <").append(definitionListQuirkModeEnabled ? "ul" : "dl")
        .append(" class='").append(printCss)
        .append(" pd-document-properties");
    if (StringUtils.isNotBlank(cssClass))
    {
      buffer.append(' ').append(EncodingUtils.encodeHtmlAttributeValue(cssClass));
    }
    buffer.append("'>");
  }

  @Override
  public void renderProperty(final DocumentProperty property,
      final String propertyName, final String renderedValue)
  {
    final DocumentPropertyValue value = property.getValue();
    // A property without a value is still rendered, but its value selector gets a null normalized
    // value.
    if (value != null)
    {
      final String normalizedRenderedValue = value.getNormalizedRenderedValue();
      renderProperty(propertyName, renderedValue, normalizedRenderedValue);
    }
    else
    {
      renderProperty(propertyName, renderedValue, null);
    }
  }

  @Override
  public void renderProperty(final String propertyName,
      final String renderedValue, final String normalizedRenderedValue)
  {
    if (definitionListQuirkModeEnabled)
    {
      // Property names are HTML-encoded, while renderedValue is appended as it is because it
      // already holds rendered markup.
      buffer.append("\n    <li><b class=\"confluenceDt");
      DisplayContentHelper.appendCssSelector(buffer, propertyName);
      buffer.append("\">");
      buffer.append(EncodingUtils.htmlEncode(propertyName)).append(": </b>");
      
      buffer.append("<span class=\"confluenceDd");
      DisplayContentHelper.appendCssSelector(buffer, propertyName,
          normalizedRenderedValue);
      buffer.append("\">").append(renderedValue).append("</span></li>");
    }
    else
    {
      buffer.append("\n    <dt class=\"confluenceDt");
      DisplayContentHelper.appendCssSelector(buffer, propertyName);
      buffer.append("\">").append(EncodingUtils.htmlEncode(propertyName))
          .append("</dt>");
      buffer.append("\n    <dd class=\"confluenceDd");
      DisplayContentHelper.appendCssSelector(buffer, propertyName,
          normalizedRenderedValue);
      buffer.append("\"><div class=\"pd-document-property-value\">")
          .append(renderedValue).append("</div></dd>");

    }
  }

  @Override
  public void close()
  {
    // Mirrors the tag chosen in init and must follow the last renderProperty call.
    buffer.append("\n  </").append(definitionListQuirkModeEnabled ? "ul" : "dl")
        .append(">\n</div>");
  }

  @Override
  public String toString()
  {
    // Returns everything appended so far, so a call before close yields unfinished markup.
    return buffer.toString();
  }
}
