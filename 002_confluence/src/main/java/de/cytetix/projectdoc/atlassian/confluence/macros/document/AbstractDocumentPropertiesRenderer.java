package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Base implementation for renderers of the metadata of a document.
 */
public abstract class AbstractDocumentPropertiesRenderer
    implements DocumentPropertiesRenderer
{
  // ********************************* Fields *********************************

  protected final String cssClass;
  protected final String doctype;
  protected final String accessId;
  /**
   * Shared output buffer; init, renderProperty and close append to it in that order, and toString
   * returns the whole markup.
   */
  protected final StringBuilder buffer = new StringBuilder(8192);
  protected final boolean hideDoctype;
  protected final boolean hideMetadataPropertyForPrinting;
  private final boolean skip;

  protected final String id;
  protected final ConversionContext conversionContext;

  // ****************************** Constructors ******************************

  /**
   * Creates a new renderer.
   *
   * @param macroContext holds conventional access to all parameters on the
   *          macro.
   * @param cssClass the CSS class specified in the macro.
   * @param doctype the ID of the document type.
   * @param accessId the access level in as ID.
   */
  protected AbstractDocumentPropertiesRenderer(
      final ProjectdocMacroContext macroContext, final String cssClass,
      final String doctype, final String accessId)
  {
    this.cssClass = cssClass;
    this.doctype = doctype;
    this.accessId = accessId;
    this.hideDoctype =
        macroContext.getPropertyAsBoolean("hide-document-type-box", true);
    this.hideMetadataPropertyForPrinting = macroContext
        .getPropertyAsBoolean("hide-metadata-for-printing", true);

    // Skipped only when printing is set to hide metadata and the request prints in word mode.
    this.skip = hideMetadataPropertyForPrinting
        && PrintQuirkMode.isPrinterAndInMode(macroContext, "word");

    this.id = macroContext.getParameter("id", null);
    this.conversionContext = macroContext.getConversionContext();
  }

  // ********************************* Methods ********************************

  @Override
  public boolean skip()
  {
    return skip;
  }

  /**
   * Must be called right after an opening class=' has been written: it continues that class
   * attribute, closes its quote, adds the data attributes and leaves the tag open for the caller
   * to finish with '>'.
   */
  protected String appendProperties()
  {
    // The trailing space lets callers prefix further class names directly, e.g. "noprint
    // table-wrap".
    final String printCss = hideMetadataPropertyForPrinting ? "noprint " : "";
    buffer.append(printCss);
    buffer.append(
        "plugin-tabmeta-details projectdoc-document-element properties'");

    buffer.append(" data-projectdoc-doctype='")
        .append(EncodingUtils.encodeHtmlAttributeValue(doctype)).append('\'');
    // The access attribute is omitted for a null or blank access ID.
    if (StringUtils.isNotBlank(accessId))
    {
      buffer.append(" data-projectdoc-access='")
          .append(EncodingUtils.encodeHtmlAttributeValue(accessId))
          .append('\'');
    }
    // Returns the print class prefix, or an empty string, so nested elements can repeat it.
    return printCss;
  }
}
