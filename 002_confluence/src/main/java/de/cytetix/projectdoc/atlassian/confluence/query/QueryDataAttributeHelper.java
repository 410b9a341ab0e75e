/*
 * Builds the string of HTML data attributes that a query macro's hook div carries, taking the
 * values from the macro's parameters. The static entry point creates a helper bound to one macro
 * context and walks a fixed list of macro parameter names. Each parameter name is paired with a
 * data-projectdoc-query-* attribute name. Only parameters with non-blank values are written, in
 * that fixed order, through EncodingUtils into one buffer. A separate static method joins the
 * local names of selected properties with ", ".
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper to create the data attributes in an HTML hook div for AJAX
 * processing.
 */
final class QueryDataAttributeHelper
{
  // ********************************* Constants *******************************

  private static final String DATA_ATTRIBUTE_NAME_PREFIX =
      "data-projectdoc-query-";
  /**
   * Each attribute name is the shared prefix plus a camel-case suffix, so this one is
   * "data-projectdoc-query-maxHitCount".
   */
  private static final String DATA_ATTRIBUTE_NAME_MAXHITCOUNT =
      DATA_ATTRIBUTE_NAME_PREFIX + "maxHitCount";
  private static final String DATA_ATTRIBUTE_NAME_DOCTYPES =
      DATA_ATTRIBUTE_NAME_PREFIX + "doctypes";
  private static final String DATA_ATTRIBUTE_NAME_SELECT =
      DATA_ATTRIBUTE_NAME_PREFIX + "select";
  private static final String DATA_ATTRIBUTE_NAME_WHERE =
      DATA_ATTRIBUTE_NAME_PREFIX + "where";
  private static final String DATA_ATTRIBUTE_NAME_SORTBY =
      DATA_ATTRIBUTE_NAME_PREFIX + "sortBy";
  private static final String DATA_ATTRIBUTE_NAME_SPACEKEY =
      DATA_ATTRIBUTE_NAME_PREFIX + "spaceKey";
  private static final String DATA_ATTRIBUTE_NAME_SPACEKEYS =
      DATA_ATTRIBUTE_NAME_PREFIX + "spaceKeys";
  private static final String DATA_ATTRIBUTE_NAME_RESTRICTTOIMMEDIATECHILDREN =
      DATA_ATTRIBUTE_NAME_PREFIX + "restrictToImmediateChildren";
  /**
   * Filled from the macro parameter "render-counter-column", not from a parameter named after this
   * suffix.
   */
  private static final String DATA_ATTRIBUTE_NAME_RENDERCOLUMN =
      DATA_ATTRIBUTE_NAME_PREFIX + "renderColumn";
  private static final String DATA_ATTRIBUTE_NAME_HEADERTRANSLATIONS =
      DATA_ATTRIBUTE_NAME_PREFIX + "headerTranslations";
  private static final String DATA_ATTRIBUTE_NAME_EXCLUDESELF =
      DATA_ATTRIBUTE_NAME_PREFIX + "excludeSelf";
  private static final String DATA_ATTRIBUTE_NAME_CALCCOLUMNS =
      DATA_ATTRIBUTE_NAME_PREFIX + "calcColumns";
  private static final String DATA_ATTRIBUTE_NAME_NOHITSASBLANK =
      DATA_ATTRIBUTE_NAME_PREFIX + "noHitsAsBlank";
  private static final String DATA_ATTRIBUTE_NAME_NOHITSASBLANKTEXT =
      DATA_ATTRIBUTE_NAME_PREFIX + "noHitsAsBlankText";
  private static final String DATA_ATTRIBUTE_NAME_RENDERMODE =
      DATA_ATTRIBUTE_NAME_PREFIX + "renderMode";
  /**
   * The suffix is plural ("renderHeadingsAsLink") while the macro parameter it is read from is
   * singular ("render-heading-as-link").
   */
  private static final String DATA_ATTRIBUTE_NAME_RENDERHEADINGASLINK =
      DATA_ATTRIBUTE_NAME_PREFIX + "renderHeadingsAsLink";
  private static final String DATA_ATTRIBUTE_NAME_RENDERLINKLABEL =
      DATA_ATTRIBUTE_NAME_PREFIX + "renderLinkLabel";
  private static final String DATA_ATTRIBUTE_NAME_HIDE_EMPTY_ROW =
      DATA_ATTRIBUTE_NAME_PREFIX + "hideEmptyRow";
  private static final String DATA_ATTRIBUTE_NAME_REMOVEBUTTONS =
      DATA_ATTRIBUTE_NAME_PREFIX + "removeButtons";
  private static final String DATA_ATTRIBUTE_NAME_RENDERREFERENCEBOX =
      DATA_ATTRIBUTE_NAME_PREFIX + "renderReferenceBox";

  /**
   * These two attributes are appended after all the others.
   */
  private static final String DATA_ATTRIBUTE_NAME_TABLECAPTION =
      DATA_ATTRIBUTE_NAME_PREFIX + "tableCaption";
  private static final String DATA_ATTRIBUTE_NAME_SUPPRESSTABLEHEADING =
      DATA_ATTRIBUTE_NAME_PREFIX + "suppressTableHeading";

  // ***************************** Variables and Constants *********************

  private final ProjectdocMacroContext macroContext;

  // ***************************** Initialization ******************************

  private QueryDataAttributeHelper(final ProjectdocMacroContext macroContext)
  {
    // The context is only read, through applyAttribute, and each helper serves a single
    // calcDataAttributes call.
    this.macroContext = macroContext;
  }

  // *************************** Method **************************************

  /**
   * Calculates the data attributes based on a macro context.
   * 
   * @param macroContext the context with the macro parameters used on a macro.
   * @return the data attributes for the AJAX div hook.
   */
  static String calcDataAttributes(final ProjectdocMacroContext macroContext)
  {
    // A new helper is created per call and then discarded, so no state carries over between calls.
    final QueryDataAttributeHelper helper =
        new QueryDataAttributeHelper(macroContext);
    final String dataAttributes = helper.calcDataAttributes();
    return dataAttributes;
  }

  private String calcDataAttributes()
  {
    // 128 is only the starting capacity; the builder grows as attributes are appended.
    final StringBuilder buffer = new StringBuilder(128);

    // The order of these calls fixes the order of attributes in the output. Some parameter names
    // differ from their attribute suffix; for example, "doctype" feeds the plural "doctypes".
    applyAttribute(buffer, "max-hit-count", DATA_ATTRIBUTE_NAME_MAXHITCOUNT);
    applyAttribute(buffer, "doctype", DATA_ATTRIBUTE_NAME_DOCTYPES);
    applyAttribute(buffer, "select", DATA_ATTRIBUTE_NAME_SELECT);
    applyAttribute(buffer, "where", DATA_ATTRIBUTE_NAME_WHERE);
    applyAttribute(buffer, "sort-by", DATA_ATTRIBUTE_NAME_SORTBY);
    applyAttribute(buffer, "space-key", DATA_ATTRIBUTE_NAME_SPACEKEY);
    applyAttribute(buffer, "space-keys", DATA_ATTRIBUTE_NAME_SPACEKEYS);
    applyAttribute(buffer, "restrict-to-immediate-children",
        DATA_ATTRIBUTE_NAME_RESTRICTTOIMMEDIATECHILDREN);
    applyAttribute(buffer, "render-counter-column",
        DATA_ATTRIBUTE_NAME_RENDERCOLUMN);
    applyAttribute(buffer, "header-translations",
        DATA_ATTRIBUTE_NAME_HEADERTRANSLATIONS);
    applyAttribute(buffer, "exclude-self", DATA_ATTRIBUTE_NAME_EXCLUDESELF);
    applyAttribute(buffer, "calc-columns", DATA_ATTRIBUTE_NAME_CALCCOLUMNS);
    applyAttribute(buffer, "render-no-hits-as-blank",
        DATA_ATTRIBUTE_NAME_NOHITSASBLANK);
    applyAttribute(buffer, "render-no-hits-as-blank-text",
        DATA_ATTRIBUTE_NAME_NOHITSASBLANKTEXT);
    applyAttribute(buffer, "render-mode", DATA_ATTRIBUTE_NAME_RENDERMODE);
    applyAttribute(buffer, "render-heading-as-link",
        DATA_ATTRIBUTE_NAME_RENDERHEADINGASLINK);
    applyAttribute(buffer, "render-link-label",
        DATA_ATTRIBUTE_NAME_RENDERLINKLABEL);
    applyAttribute(buffer, "hide-empty-row",
        DATA_ATTRIBUTE_NAME_HIDE_EMPTY_ROW);
    applyAttribute(buffer, "remove-buttons",
        DATA_ATTRIBUTE_NAME_REMOVEBUTTONS);
    applyAttribute(buffer, "render-reference-box",
        DATA_ATTRIBUTE_NAME_RENDERREFERENCEBOX);

    applyAttribute(buffer, "table-caption",
        DATA_ATTRIBUTE_NAME_TABLECAPTION);
    applyAttribute(buffer, "suppress-table-heading",
        DATA_ATTRIBUTE_NAME_SUPPRESSTABLEHEADING);

    return buffer.toString();
  }

  private void applyAttribute(final StringBuilder buffer,
      final String macroParameterName, final String dataAttributeName)
  {
    // The default of null means a missing parameter comes back as null. isNotBlank rejects null
    // together with empty and whitespace-only values, so the attribute is left out rather than
    // written empty.
    final String value = macroContext.getParameter(macroParameterName, null);
    if (StringUtils.isNotBlank(value))
    {
      // The attribute name and raw value go to EncodingUtils, which writes the encoded attribute
      // into the shared buffer.
      EncodingUtils.appendEncodedAttribute(buffer, dataAttributeName, value);
    }
  }

  /**
   * Turns a list into a comma separated string for the given list of selected
   * properties.
   *
   * @param values the list of values.
   * @return the string of a comma separated list.
   */
  public static String toCommaSelectedProperties(List<SelectedProperty> values)
  {
    final StringBuilder buffer = new StringBuilder(64);
    // This guard is required, because on an empty list setLength would receive -2 and throw; an
    // empty list yields "".
    if (!values.isEmpty())
    {
      for (SelectedProperty value : values)
      {
        buffer.append(value.getLocalPropertyName()).append(", ");
      }
      // Removes the trailing ", " left by the loop; for example, names a and b build "a, b, ",
      // which becomes "a, b".
      buffer.setLength(buffer.length() - 2);
    }
    return buffer.toString();
  }
}
