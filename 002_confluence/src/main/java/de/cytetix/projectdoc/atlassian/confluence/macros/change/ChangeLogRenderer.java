/*
 * Turns a ChangeLog into an HTML table with one column per entry of the "select" parameter and one
 * row per Change, in ChangeLog's iteration order. Each column id is passed to Change.renderHtml,
 * which fills the cell. Header labels come from the i18n key "projectdoc.changelog.<id>" unless
 * the entry supplies its own label as "id=label". Headers carry tablesorter classes, and
 * data-column indexes match the column positions.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.change;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class ChangeLogRenderer {
  /**
   * The parameter holds a comma-separated list of column ids, each optionally written as
   * "id=label".
   */
  private static final String PARAM_SELECT = "select";

  private final Map<String, String> parameters;
  private final I18NBean i18n;

  ChangeLogRenderer(final Map<String, String> parameters, final I18NBean i18n) {
    this.parameters = parameters;
    this.i18n = i18n;
  }

  /**
   * Pairs the column id, which selects the cell renderer in Change, with the text shown in the
   * header.
   */
  private static final class Tupel {
    private final String id;
    private final String label;

    private Tupel(String id, String label) {
      this.id = id;
      this.label = label;
    }
  }

  private Tupel create(final String id) {
    final String label = i18n.getText("projectdoc.changelog." + id);
    // A blank translation falls back to the id itself as the header text.
    return new Tupel(id,
        StringUtils.isNotBlank(label) ? label : id);
  }

  private final class Select implements Iterable<Tupel> {
    private final List<Tupel> tupels = new ArrayList<Tupel>();

    private Select() {
      final String select = MacroUtils.getParameter(parameters, PARAM_SELECT, null);
      // Without a selection, the table shows the default columns date, user and comment, in that
      // order.
      if (select == null) {
        tupels.add(create(Change.SELECT_DATE));
        tupels.add(create(Change.SELECT_USER));
        tupels.add(create(Change.SELECT_COMMENT));
      } else {
        final String[] original = Utils.splitByComma(select);
        for (final String input : original) {
          // an entry of the form "id=label" provides its own label
          final int index = input.indexOf('=');
          // Requiring an index of at least 1 means an entry starting with "=" is not split and is
          // looked up as an id as a whole. For example, "date=When" gives id "date" with label
          // "When", while "user=" gives an empty label.
          if (index >= 1 && index <= input.length() - 1) {
            tupels.add(new Tupel(input.substring(0, index), input.substring(index + 1)));
          } else {
            tupels.add(create(input));
          }
        }
      }
    }

    @Override
    public Iterator<Tupel> iterator() {
      return tupels.iterator();
    }
  }

  String render(final ChangeLog changeLog) {
    // The selection is rebuilt on every render call from the parameters the renderer was created
    // with.
    final Select select = new Select();

    final StringBuilder buffer = new StringBuilder(4096);

    buffer.append(
        "<table class=\"projectdoc changelog aui tablesorter tablesorter-default\">"
            + "<thead>");
    addTableHeader(select, buffer);
    buffer.append("</thead><tbody>");

    // The counter is the zero-based row index, passed to Change for its per-row user-link class.
    int counter = 0;
    for (final Change change : changeLog) {
      buffer.append("<tr>");
      for (final Tupel tupel : select) {
        buffer.append("<td>");
        change.renderHtml(i18n, buffer, counter, tupel.id);
        buffer.append("</td>");
      }
      buffer.append("</tr>");
      ++counter;
    }

    buffer.append("</tbody></table>\n");

    return buffer.toString();
  }

  private void addTableHeader(final Select select, final StringBuilder buffer) {
    buffer
        .append("<tr class=\"projectdoc changelog tablesorter-headerRow\">");

    int counter = 0;
    for (final Tupel tupel : select) {
      // Header column indexes start at 0 and follow the selection order, matching the cell order
      // in each row.
      buffer.append("<th data-column=\"").append(counter).append('"');
      buffer.append(" class=\"sortableHeader\"")
          .append("><div class=\"tablesorter-header-inner\">")
          .append(EncodingUtils.htmlEncode(tupel.label))
          .append("</div></th>");
      ++counter;
    }
    buffer.append("</tr>");
  }
}
