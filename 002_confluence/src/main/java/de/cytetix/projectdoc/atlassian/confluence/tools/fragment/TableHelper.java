/*
 * Builds table CSS settings (a class string, per-column widths and per-column alignment styles)
 * from macro parameters or from a class string of the form "cls[columns=w1,w2]".
 * deriveColumnStyles reads alignment markers from the "select" parameter, strips them, writes the
 * cleaned list back into the map and returns one style per rendered column. create combines the
 * "css-classes" and "column-widths" parameters with those styles and falls back to calcCssInfo's
 * bracket parsing when no widths are given. appendColumnStyle turns one column's width and
 * alignment into a style attribute. handleRenderMode splits "mode=css" strings and stores the CSS
 * part in the parameter map, where create later reads it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragment;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper to deal with attributes of tables.
 */
public class TableHelper
{
  /**
   * Holds explicit column widths; handleRenderMode writes it and create reads it, and a non-blank
   * value takes precedence over widths embedded in the class string.
   */
  public static final String PARAM_COLUMN_WIDTHS = "column-widths";

  public static final class CssInfo
  {
    public static final String COLUMN_STYLES = CssInfo.class.getName()
        + ".columnStyles";

    private final String cssClass;
    private final String columnsAttribute;
    private final String[] columnsAttributes;
    private final String[] columnsStyles;

    private CssInfo(String cssClass, String columnsAttribute,
        String[] columnsStyles)
    {
      this.cssClass = cssClass;
      this.columnsAttribute = columnsAttribute;

      // Semicolons are accepted as separators as well as commas, so "20%;80%" and "20%,80%" are
      // split the same way; a null attribute is handed to splitByComma unchanged.
      this.columnsAttributes = Utils.splitByComma(columnsAttribute != null
          ? columnsAttribute.replace(';', ',')
          : null);

      // Stored as given and may be null, which is why its getter is marked CheckForNull.
      this.columnsStyles = columnsStyles;
    }

    public static CssInfo createAttributesOnly(String columnsAttribute)
    {
      return new CssInfo(null, columnsAttribute, null);
    }

    public static CssInfo create(Map<String, String> parameters,
        String[] columnStyles)
    {
      final String cssClass =
          MacroUtils.getParameterAsCss(parameters, "css-classes", "");
      final String columnsAttribute =
          MacroUtils.getParameter(parameters, PARAM_COLUMN_WIDTHS, "");

      if (StringUtils.isNotBlank(columnsAttribute))
      {
        return new CssInfo(cssClass, columnsAttribute, columnStyles);
      }

      // Without explicit widths, the class value itself may carry them, e.g.
      // "wide[columns=10%,90%]" yields class "wide" and widths "10%,90%".
      return calcCssInfo(cssClass, columnStyles);
    }

    public static String[] deriveColumnStyles(Map<String, String> parameters)
    {
      final String selectString = parameters.get("select");

      if (StringUtils.isNotBlank(selectString))
      {
        final String[] names = Utils.splitByComma(selectString);

        final boolean renderColumnCounter =
            "true".equals(parameters.get("render-counter-column"));
        // A rendered counter column takes index 0 and gets no style, so every style index is one
        // higher than the index of its name.
        final int counterCorrection = renderColumnCounter ? 1 : 0;
        final int length = names.length + counterCorrection;
        final String[] styles = new String[length];
        if (counterCorrection > 0)
        {
          styles[0] = null;
        }

        // Collects the column names without their markers; this becomes the new "select" value.
        final StringBuilder buffer = new StringBuilder(selectString.length());
        boolean alignment = false;
        for (int i = counterCorrection; i < length; i++)
        {
          final String name = names[i - counterCorrection];

          final int nameLength = name.length();
          // Single-character names are never read as markers, so a lone ">" stays a column name.
          if (nameLength > 1)
          {
            final char delimiter = name.charAt(nameLength - 1);
            if (delimiter == '>')
            {
              // Example without a counter column, assuming the split yields "Name>" and "Title":
              // styles become ["text-align: right;", null] and select becomes "Name, Title"; with
              // render-counter-column "true" the styles are [null, "text-align: right;", null].
              appendDecodedName(length, buffer, i, name, nameLength);

              styles[i] = "text-align: right;";
              alignment = true;
            }
            else if (delimiter == '|')
            {
              appendDecodedName(length, buffer, i, name, nameLength);

              styles[i] = "text-align: center;";
              alignment = true;
            }
            else if (delimiter == '<')
            {
              appendDecodedName(length, buffer, i, name, nameLength);

              styles[i] = "text-align: left;";
              alignment = true;
            }
            else
            {
              appendName(length, buffer, i, name);
            }
          }
          else
          {
            appendName(length, buffer, i, name);
          }
        }

        // The map is rewritten and styles returned only if at least one marker was found;
        // otherwise "select" is left untouched and null is returned.
        if (alignment)
        {
          parameters.put("select", buffer.toString());
          return styles;
        }
      }

      return null;
    }

    private static void appendDecodedName(int length, StringBuilder buffer,
        int i, final String name, final int nameLength)
    {
      // Drops the trailing marker character.
      final String attributeName = name.substring(0, nameLength - 1);
      appendName(length, buffer, i, attributeName);
    }

    private static void appendName(int length, StringBuilder buffer, int i,
        final String attributeName)
    {
      buffer.append(attributeName);
      // Since i runs over counter-shifted indices ending at length - 1, the ", " separator goes
      // after every name but the last.
      if (i < length - 1)
      {
        buffer.append(", ");
      }
    }

    public String getCssClass()
    {
      return cssClass;
    }

    public String getColumnsAttribute()
    {
      return columnsAttribute;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP")
    public String[] getColumnsAttributes()
    {
      return columnsAttributes;
    }

    @CheckForNull
    @SuppressFBWarnings(value = "EI_EXPOSE_REP")
    public String[] getColumnsStyles()
    {
      return columnsStyles;
    }

    public void appendColumnStyle(StringBuilder buffer, int columnNumber)
    {
      final String[] columnCssStyles = getColumnsAttributes();
      // Negative or out-of-range column numbers get no width.
      final boolean hasWidth =
          columnNumber < columnCssStyles.length && columnNumber >= 0;
      final boolean hasAlignment =
          columnsStyles != null && columnNumber < columnsStyles.length;

      // With neither a width nor an alignment, no style attribute is written at all.
      if (hasWidth || hasAlignment)
      {
        buffer.append(" style=\"");

        if (hasWidth)
        {
          final String cssStyle = columnCssStyles[columnNumber];
          // The width comes from macro parameters and is encoded before it goes into the
          // attribute; e.g. width "30%" with a centered style gives style="width: 30%;text-align:
          // center;", assuming encoding leaves "30%" unchanged.
          final String normalizedCssStyle =
              EncodingUtils.encodeHtmlAttributeValue(cssStyle);

          buffer.append("width: ").append(normalizedCssStyle).append(';');
        }

        if (hasAlignment)
        {
          buffer.append(columnsStyles[columnNumber]);
        }

        buffer.append('"');
      }
    }

    /**
     * Returns only the alignment part for a column, or null when there are no styles or the column
     * lies beyond them.
     */
    public String getColumnsStyle(int columnNumber)
    {
      final boolean hasAlignment =
          columnsStyles != null && columnNumber < columnsStyles.length;
      if (hasAlignment)
      {
        return columnsStyles[columnNumber];
      }
      return null;
    }
  }

  public static CssInfo calcCssInfo(String rawCssClass)
  {
    return calcCssInfo(rawCssClass, null);
  }

  /**
   * Blank input gives a CssInfo with no class and no widths, keeping only the given styles.
   */
  public static CssInfo calcCssInfo(String rawCssClass, String[] columnStyles)
  {
    if (StringUtils.isBlank(rawCssClass))
    {
      return new CssInfo(null, null, columnStyles);
    }

    final int startOfClassAttribute = rawCssClass.indexOf('[');
    if (startOfClassAttribute != -1)
    {
      // Uses the first '[' and the first ']'; the bracket content must be non-empty, so a ']'
      // before '[' or "[]" falls through.
      final int endOfClassAttribute = rawCssClass.indexOf(']');
      if (endOfClassAttribute != -1
          && endOfClassAttribute > startOfClassAttribute + 1)
      {
        final String attributeString =
            rawCssClass.substring(startOfClassAttribute + 1,
                endOfClassAttribute);
        // "columns=" is 8 characters, so at least one width character must follow it.
        if (attributeString.startsWith("columns=")
            && attributeString.length() > 8)
        {
          // Any text after ']' is dropped, e.g. "table[columns=20%,80%]" gives class "table" and
          // widths "20%,80%".
          final String cssClass = rawCssClass.substring(0, startOfClassAttribute);
          final String columnsAttributeString = attributeString.substring(8);

          final CssInfo info =
              new CssInfo(cssClass, columnsAttributeString, columnStyles);
          return info;
        }
      }
    }

    // When no valid columns part is found, the whole raw string, brackets included, becomes the
    // class.
    return new CssInfo(rawCssClass, null, columnStyles);
  }

  public static CssInfo calcRenderMode(String renderMode,
      String additionalCssClasses)
  {
    final int classSeparatorIndex = renderMode.indexOf('=');

    final StringBuilder cssBuffer = new StringBuilder(32);

    // Only the text after the first '=' is used, and only if '=' is not the last character; for
    // "table=narrow" with additional "striped", the class string becomes "narrow striped".
    if (classSeparatorIndex != -1
        && classSeparatorIndex != renderMode.length() - 1)
    {
      final String renderModeCss = renderMode.substring(classSeparatorIndex + 1);
      cssBuffer.append(renderModeCss);
    }
    if (StringUtils.isNotBlank(additionalCssClasses))
    {
      if (cssBuffer.length() > 0)
      {
        cssBuffer.append(' ');
      }
      cssBuffer.append(additionalCssClasses);
    }

    if (cssBuffer.length() > 0)
    {
      final CssInfo cssInfo = calcCssInfo(cssBuffer.toString());
      return cssInfo;
    }

    // Null when neither the render mode nor the additional classes contribute any class.
    return null;
  }

  public static String handleRenderMode(Map<String, String> parameters,
      String renderMode)
  {
    String normalizedRenderMode = renderMode;
    // A trailing '-' sets the uncapitalize flag and is chopped from the returned mode.
    if (renderMode.endsWith("-"))
    {
      normalizedRenderMode = StringUtils.chop(renderMode);
      parameters.put("uncapitalize-short-description", "true");
    }

    // The '=' search runs on the unchopped value, so for "table=wide-" the flag is set, "wide-"
    // becomes the CSS part and "table" is returned.
    final int classSeparatorIndex = renderMode.indexOf('=');
    if (classSeparatorIndex != -1
        && classSeparatorIndex != renderMode.length() - 1)
    {
      final CssInfo cssInfo =
          calcCssInfo(renderMode.substring(classSeparatorIndex + 1));

      // Overwrites any existing css-classes and column-widths values with the parsed parts, which
      // may be null.
      parameters.put("css-classes", cssInfo.cssClass);
      parameters.put(PARAM_COLUMN_WIDTHS, cssInfo.columnsAttribute);

      normalizedRenderMode = renderMode.substring(0, classSeparatorIndex);
    }

    return normalizedRenderMode;

  }
}
