/*
 * Turns a jsoup table element into heading labels and rows. The headings are the th texts of the
 * header row. Each row's id is the text of the cell in the selected column, which is found by name
 * or by one of its translation alternatives. When no heading matches the selected column, the
 * model has no rows.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.set;

import de.cytetix.projectdoc.atlassian.confluence.util.Alternatives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

final class TableModel {
  private final List<String> headings;

  private final List<Row> rows;

  TableModel(final Alternatives translation, final String selectedColumnName, final Element table) {
    this.headings = createHeadings(table);
    final int index = calcIndex(translation, selectedColumnName, headings);
    this.rows = index > -1 ? createRows(headings, table, index) : Collections.emptyList();
  }

  /**
   * Returns the position of the selected name, else of the first alternative that is a heading,
   * else -1; a -1 makes the constructor skip reading rows.
   */
  private static int calcIndex(final Alternatives translation, final String selectedColumnName,
      final List<String> headings) {
    int index = headings.indexOf(selectedColumnName);
    if (index < 0) {
      final Set<String> alternatives = translation.getAlternatives(selectedColumnName);
      for (final String alternative : alternatives) {
        index = headings.indexOf(alternative);
        if (index > -1) {
          return index;
        }
      }
    }
    return index;
  }

  /**
   * With exactly one tbody and a thead, every tr inside the tbody is a data row; in all other
   * layouts the first tr of the table is taken as the header row and skipped.
   */
  private static List<Row> createRows(final List<String> headings, final Element table, final int idColumnIndex) {
    final List<Row> rows = new ArrayList<Row>();

    final Elements bodies = table.getElementsByTag("tbody");
    // getElementsByTag searches all descendants, so a table nested inside a cell adds to the tbody
    // and tr counts here.
    if (bodies.size() == 1) {
      final Elements heads = table.getElementsByTag("thead");
      if (heads.isEmpty()) {
        readRowsLeavingFirstForTh(headings, rows, table, idColumnIndex);
      } else {
        final Elements trs = bodies.get(0).getElementsByTag("tr");
        for (final Element tr : trs) {
          final Row row = createRow(headings, idColumnIndex, tr);
          rows.add(row);
        }
      }
    } else {
      readRowsLeavingFirstForTh(headings, rows, table, idColumnIndex);
    }

    return rows;
  }

  private static void readRowsLeavingFirstForTh(final List<String> headings, final List<Row> rows, final Element table,
      final int idColumnIndex) {
    final Elements rowElements = table.getElementsByTag("tr");
    for (int i = 1; i < rowElements.size(); i++) {
      final Row row = createRow(headings, idColumnIndex, rowElements.get(i));

      rows.add(row);
    }
  }

  /**
   * Cells keep their inner HTML for output, while the id takes the cell's plain text; the id stays
   * null when the row has no td at the id position. Only td elements are read, so th cells in a
   * body row get no column.
   */
  private static Row createRow(final List<String> headings, final int idColumnIndex,
      final Element rowElement) {
    final List<String> columns = new ArrayList<String>();

    String id = null;

    int i = 0;
    for (final Element cell : rowElement.getElementsByTag("td")) {
      columns.add(cell.html());
      if (idColumnIndex == i) {
        id = cell.text();
      }
      i++;
    }

    final Row row = new Row(headings, id, columns);
    return row;
  }

  /**
   * Uses the first tr of the only thead, or else the first tr of the whole table; only th cells
   * give labels, so a header row built from td cells yields no headings.
   */
  private static List<String> createHeadings(final Element table) {
    final List<String> headings;
    final Elements heads = table.getElementsByTag("thead");
    final Elements rows;
    if (heads.size() == 1) {
      rows = heads.get(0).getElementsByTag("tr");
    } else {
      rows = table.getElementsByTag("tr");
    }
    if (!rows.isEmpty()) {
      final Element row = rows.first();
      final Elements ths = row.getElementsByTag("th");
      headings = new ArrayList<String>(ths.size());
      for (final Element th : ths) {
        final String label = th.text();
        headings.add(label);
      }
    } else {
      headings = Collections.emptyList();
    }
    return headings;
  }

  List<String> getHeadings() {
    return headings;
  }

  List<Row> getRows() {
    return rows;
  }

}
