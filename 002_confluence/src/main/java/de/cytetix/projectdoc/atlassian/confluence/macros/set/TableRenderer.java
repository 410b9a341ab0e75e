/*
 * Writes the set model out as an HTML table string. The header lists the model's column names.
 * Each body row either prints its stored cells in order or, when columns were selected, looks each
 * selected column up through the translation. CSS classes come from macro parameters with
 * defaults, and per-column styles are applied by column position.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.set;

import de.cytetix.projectdoc.atlassian.confluence.util.Alternatives;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

final class TableRenderer {
  private static final String PARAM_CSS_CLASS = "css";
  private static final String PARAM_TR_CLASS = "css-tr";
  private static final String PARAM_TH_CLASS = "css-th";

  /**
   * Raw macro parameters, read for the table, row and header CSS classes.
   */
  private final Map<String, String> parameters;

  /**
   * The user's column selection; an empty list means every body row prints its cells as stored.
   */
  private final List<String> columnNames;

  private final String[] styles;
  private final Alternatives translation;
  private final SetModel model;
  private final StringBuilder buffer;

  TableRenderer(final Map<String, String> parameters, final List<String> columnNames,
      final String[] styles, final Alternatives translation, final SetModel model) {
    this.parameters = parameters;
    this.columnNames = columnNames;
    this.styles = styles;
    this.translation = translation;
    this.model = model;
    // Pre-sizes for about 512 characters per row; zero rows just start with an empty buffer that
    // grows as needed.
    this.buffer = new StringBuilder(512 * model.rowCount());
  }

  /**
   * Appends to the shared buffer, so each call adds another full table after the previous output.
   */
  public String renderTable() {
    renderHead();
    renderBody();
    renderFoot();

    return buffer.toString();
  }

  /**
   * Header labels are HTML-encoded, and each th carries its column position in data-column and
   * tabindex 0.
   */
  private void renderHead() {
    final String encodedCssTable =
        MacroUtils.getParameterAsEncodedCss(parameters, PARAM_CSS_CLASS,
            "confluenceTable", null);
    final String encodedCssTr =
        MacroUtils.getParameterAsEncodedCss(parameters, PARAM_TR_CLASS);

    buffer.append("<div class=\"table-wrap\"><table")
        .append(" class=\"").append(encodedCssTable).append("\">");
    buffer.append("\n  <thead>\n    <tr");
    if (StringUtils.isNotBlank(encodedCssTr)) {
      buffer.append(" class=\"").append(encodedCssTr).append('"');
    }
    buffer.append('>');

    final String encodedCssTh =
        MacroUtils.getParameterAsEncodedCss(parameters, PARAM_TH_CLASS,
            "confluenceTh", null);

    int count = 0;
    for (final String label : model.getColumnNames()) {
      buffer.append("<th class=\"").append(encodedCssTh).append('"');
      appendStyleAttribute(count);
      buffer.append(" data-column=\"").append(count++).
          append("\" tabindex=\"0\">")
          .append(EncodingUtils.htmlEncode(label)).append("</th>");
    }

    buffer.append("    </tr>\n  </thead>\n");
  }

  /**
   * Styles are matched to columns by position, the same index used for header and body cells; a
   * null styles array means no style attributes.
   */
  private void appendStyleAttribute(final int count) {
    if (styles != null) {
      final String style = styles[count];
      if (StringUtils.isNotBlank(style)) {
        buffer.append(" style=\"").append(EncodingUtils.htmlEncode(style))
            .append('"');
      }
    }
  }

  private void renderBody() {
    buffer.append("  <tbody>");
    for (final Row row : model.getRows()) {
      buffer.append("<tr>");
      if (columnNames.isEmpty()) {
        int i = 0;
        for (final String cell : row.getCells()) {
          renderCell(i, cell);
          i++;
        }
      } else {
        int i = 0;
        // A column missing from the row yields "", which still writes a td and keeps later cells
        // under the right header.
        for (final String columnName : columnNames) {
          final String cell = row.getCell(columnName, translation);
          renderCell(i, cell);
          i++;
        }
      }

      buffer.append("</tr>");
    }
    buffer.append("  </tbody>");

  }

  /**
   * The cell text is appended without encoding because it is inner HTML taken from the source
   * table.
   */
  private void renderCell(final int count, final String cell) {
    buffer.append("<td class=\"confluenceTd\"");
    appendStyleAttribute(count);
    buffer.append('>').append(cell).append("</td>");
  }

  private void renderFoot() {
    buffer.append("</table></div>");
  }
}
