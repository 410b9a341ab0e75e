/*
 * Writes a document's properties into the shared buffer as a Confluence-styled two-column table
 * inside a table-wrap div. Each property becomes one row, with the encoded name in a header cell
 * and the rendered value in a data cell. Callers call init to open the doctype box, the wrapper
 * div, the table and the tbody, then renderProperty for each property, then close to end them, and
 * read the result with toString. Properties passed as DocumentProperty objects also get a block or
 * compact class from their is-block control, and the name-only overload leaves that class out.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplayContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders metadata of a document as an HTML table.
 */
class DisplayAsTable extends AbstractDocumentPropertiesRenderer
{
  // ********************************* Fields *********************************

  static final String ID = "table";

  // ****************************** Constructors ******************************

  /**
   * Creates a new builder for the HTML output of the document properties.
   *
   * @param macroContext holds conventional access to all parameters on the
   *          macro.
   * @param cssClass the CSS class specified in the macro.
   * @param doctype the ID of the document type.
   * @param accessId the access level in as ID.
   */
  public DisplayAsTable(final ProjectdocMacroContext macroContext,
      final String cssClass, final String doctype, final String accessId)
  {
    super(macroContext, cssClass, doctype, accessId);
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
    if (StringUtils.isNotBlank(id))
    {
      final String uniqueId =
          EncodingUtils.normalizeHtmlElementId(conversionContext, id);
      buffer.append(" id='").append(uniqueId).append('\'');
    }
    buffer.append(" class='");
    // Returns "noprint " or empty, and the value is reused as a class prefix on the wrap div and
    // the table so they print or hide together with the outer wrapper.
    final String printClass = appendProperties();
    buffer.append(">\n");

    buffer.append("  <div class='").append(printClass)
        .append("table-wrap'>\n").append("    <table class='")
        .append(printClass).append("confluenceTable pd-document-properties");
    if (StringUtils.isNotBlank(cssClass))
    {
      buffer.append(' ').append(EncodingUtils.encodeHtmlAttributeValue(cssClass));
    }
    buffer.append("'>\n      <tbody>");
  }

  @Override
  public void renderProperty(final DocumentProperty property,
      final String propertyName, final String renderedValue)
  {
    final DocumentPropertyValue value = property.getValue();

    // A property with the is-block control gets projectdoc-property-value-block and any other gets
    // projectdoc-property-value-compact; the class is applied even when the value is null.
    final String css = property.hasControl("is-block")
        ? "projectdoc-property-value-block"
        : "projectdoc-property-value-compact";
    
    if (value != null)
    {
      final String normalizedRenderedValue = value.getNormalizedRenderedValue();
      renderProperty(propertyName, renderedValue, normalizedRenderedValue, css);
    }
    else
    {
      renderProperty(propertyName, renderedValue, null, css);
    }
  }

  @Override
  public void renderProperty(final String propertyName,
      final String renderedValue, final String normalizedRenderedValue)
  {
    // No DocumentProperty is available here, so null leaves out the block/compact class.
    renderProperty(propertyName, renderedValue, normalizedRenderedValue, null);
  }
  
  /**
   * encodedCss is appended without encoding, so callers must pass a value that is already fit for
   * an attribute; the only values used in this class are the two constants.
   */
  private void renderProperty(final String propertyName,
      final String renderedValue, final String normalizedRenderedValue, @Nullable final String encodedCss)
  {
    buffer.append("\n<tr>\n" + "    <th class=\"confluenceTh");
    DisplayContentHelper.appendCssSelector(buffer, propertyName);
    buffer.append("\">").append(EncodingUtils.htmlEncode(propertyName))
        .append("</th>");
    buffer.append(
        "\n    <td class=\"confluenceTd pd-document-property-value-cell");
    DisplayContentHelper.appendCssSelector(buffer, propertyName,
        normalizedRenderedValue);
    buffer.append("\"><div class=\"pd-document-property-value");
    if (encodedCss != null)
    {
      buffer.append(' ').append(encodedCss);
    }
    // Every value div carries projectdoc-specific, whether or not encodedCss is set.
    buffer.append(' ').append("projectdoc-specific");
    buffer.append("\">").append(renderedValue);
    buffer.append("</div></td>");
    buffer.append("\n" + "</tr>");
  }

  @Override
  public void close()
  {
    // Closes the elements in the reverse order of init: tbody, table, table-wrap div, then the
    // outer div.
    buffer.append(
        "\n" + "      </tbody>\n" + "    </table>\n" + "  </div>\n" + "</div>");
  }

  @Override
  public String toString()
  {
    return buffer.toString();
  }
}
