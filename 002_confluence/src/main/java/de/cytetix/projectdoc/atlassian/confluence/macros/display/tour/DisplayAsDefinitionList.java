/*
 * Accumulates the HTML of a property list in one buffer, as a definition list or, in the print
 * quirk mode, as a bulleted list with bold terms. Callers open it with init or initIndex, add term
 * and value pairs with renderValue, close it with close or closeIndex, and read the markup through
 * toString. The IndexRenderer writes into the same buffer, so initIndex emits its markup before
 * the list opens and closeIndex emits its markup after the list closes.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.tour;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

class DisplayAsDefinitionList
{
  // ********************************* Fields ************************************

  private final boolean definitionListQuirkModeEnabled;

  /**
   * Extra CSS class appended after the base class; a blank value adds nothing.
   */
  private final String cssClass;

  private final StringBuilder buffer = new StringBuilder(8192);

  private boolean empty;

  private final IndexRenderer indexRenderer;

  // **************************** Initialization *********************************

  /**
   * Constructor with required fields.
   *
   * @param macroContext
   *          the properties of the macro.
   * @param cssClass
   *          the additional CSS class of the list.
   */
  public DisplayAsDefinitionList(final ProjectdocMacroContext macroContext,
      final String cssClass)
  {
    // The pretend-being-a property, null when unset, is passed on to decide whether the quirk mode
    // applies.
    final String pretendedRole = macroContext
        .getProperty("pretend-being-a", null);
    this.definitionListQuirkModeEnabled = PrintQuirkMode
        .determineDefinitionListQuirkMode(macroContext, pretendedRole);

    // Shares the buffer, so index markup interleaves with the list markup in the order of calls.
    indexRenderer = new IndexRenderer(buffer, macroContext);

    this.cssClass = cssClass;
  }

  // ****************************** Commands *************************************

  public boolean isEmpty()
  {
    return empty;
  }

  public void init()
  {
    // Opens the wrapper div and the list element but leaves the class attribute open, so that the
    // optional extra class can be added before the quote and bracket close it.
    buffer.append("<div class='plugin-tabmeta-details'>\n").append("  <")
        .append(definitionListQuirkModeEnabled ? "ul" : "dl")
        .append(" class='pd-document-properties");

    if (StringUtils.isNotBlank(cssClass))
    {
      // Attribute-encoded because the class sits inside a single-quoted attribute value.
      buffer.append(' ').append(EncodingUtils.encodeHtmlAttributeValue(cssClass));
    }
    buffer.append("'>");
  }

  public void renderValue(final Object dt, final Object dd)
  {
    // Quirk mode writes each pair as one li with a bold term followed by a colon; otherwise the
    // pair becomes separate dt and dd elements.
    if (definitionListQuirkModeEnabled)
    {
      final String dtString = String.valueOf(dt);
      // Blank terms and blank values are skipped independently, so a pair may emit only one of its
      // parts.
      if (!EmptyPageBodyHelper.isBlankValue(dtString))
      {
        buffer.append("\n    <li><b class=\"confluenceDt\">").append(dtString)
            .append(": </b>");
      }

      final String ddString = String.valueOf(dd);
      if (!EmptyPageBodyHelper.isBlankValue(ddString))
      {
        buffer.append("<span class=\"confluenceDd\">").append(ddString)
            .append("</span></li>");
      }
    }
    else
    {
      final String dtString = String.valueOf(dt);
      if (!EmptyPageBodyHelper.isBlankValue(dtString))
      {
        buffer.append("\n    <dt class=\"confluenceDt\">").append(dtString)
            .append("</dt>");
      }

      final String ddString = String.valueOf(dd);
      if (!EmptyPageBodyHelper.isBlankValue(ddString))
      {
        buffer.append("\n    <dd class=\"confluenceDd\">").append(ddString)
            .append("</dd>");
      }
    }

    empty = false;
  }

  public void initIndex(final String index)
  {
    // Index markup goes into the buffer first, then the list opens.
    indexRenderer.initIndex(index);
    init();
  }

  public void closeIndex()
  {
    // Reverses initIndex: the list closes before the index closes.
    close();
    indexRenderer.closeIndex();
  }

  public void close()
  {
    // Picks the same element as init because both read the same quirk flag.
    buffer.append("\n  </").append(definitionListQuirkModeEnabled ? "ul" : "dl")
        .append(">\n")
        .append("</div>");
  }

  // ******************************* Convenience *********************************

  @Override
  public String toString()
  {
    return buffer.toString();
  }
}
