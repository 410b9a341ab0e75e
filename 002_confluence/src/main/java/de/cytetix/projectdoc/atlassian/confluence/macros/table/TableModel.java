/*
 * Turns one HTML table element into lists of cells keyed by heading text, so cells can later be
 * fetched by column name and row index. Headings come from the th cells of the first row of a
 * single thead, or of the table's first row otherwise. Body rows are then walked cell by cell
 * through handleRow, which uses a SpanTracker to insert null placeholders where an earlier rowspan
 * or a colspan covers a column. The row count is the length of the longest cell list, and getCell
 * falls back to names translated by MergeMetadata when a heading is not found directly.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.table;

import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TableModel {
  private static final Logger LOG = LoggerFactory.getLogger(TableModel.class);

  private final List<String> headings;

  /**
   * Keeps, per column index, how many of the following rows are still covered by a rowspan from an
   * earlier row.
   */
  private static final class SpanTracker {
    private final int[] rowSpans;

    private SpanTracker(final int size) {
      rowSpans = new int[size];
    }

    private void setRowSpan(final int index, final String spanLengthString,
        final int rowCount) {
      if (StringUtils.isNotBlank(spanLengthString)) {
        try {
          // The span is capped at one less than the row count, then reduced by one because the
          // current row already holds the cell: rowspan 3 in a 10-row table gives min(9, 3) - 1 =
          // 2 rows of placeholders. Rowspan 1, a blank value or a non-numeric value leaves the
          // counter unchanged.
          final int spanLength = Math.min(rowCount - 1,
              Integer.parseInt(spanLengthString)) - 1;
          if (spanLength > 0) {
            rowSpans[index] = spanLength;
          }
        } catch (NumberFormatException e) {
          // ignore
        }
      }
    }

    /**
     * Consumes one covered row for the column and reports whether it was still covered, so the
     * caller stores a placeholder there instead of a cell.
     */
    private boolean decrementRow(final int index) {
      if (rowSpans[index] > 0) {
        rowSpans[index]--;

        return true;
      }

      return false;
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this).append("rowSpans", rowSpans).toString();
    }
  }

  private final SpanTracker spanTracker;

  /**
   * Null entries mark positions covered by a span. Headings with equal text share one list,
   * because lookup is by label.
   */
  private final Map<String, List<Element>> columns;

  private final int rowCount;

  TableModel(final Element table) {
    headings = createHeadings(table);
    spanTracker = new SpanTracker(headings.size());
    columns = createColumns(table, headings);
    // Columns that get neither a cell nor a placeholder in a row get no entry, so lists can differ
    // in length and the longest one gives the row count.
    rowCount = columns.isEmpty() ? 0 : calcMaxColumnCount(columns);
  }

  private static int calcMaxColumnCount(
      final Map<String, List<Element>> columns) {
    int currentMax = 0;
    for (final List<?> list : columns.values()) {
      final int listSize = list.size();
      currentMax = Math.max(currentMax, listSize);
    }
    return currentMax;
  }

  private static List<String> createHeadings(final Element table) {
    final Elements heads = table.getElementsByTag("thead");
    final Elements rows;
    // Only a single thead is used for headings; none or several fall back to the first tr of the
    // whole table.
    if (heads.size() == 1) {
      rows = heads.get(0).getElementsByTag("tr");
    } else {
      rows = table.getElementsByTag("tr");
    }

    if (!rows.isEmpty()) {
      final Element row = rows.first();
      final Elements ths = row.getElementsByTag("th");
      final List<String> headings = new ArrayList<>(ths.size());
      for (final Element th : ths) {
        final String label = th.text();
        headings.add(label);
      }

      return headings;
    }

    return Collections.emptyList();
  }

  private Map<String, List<Element>> createColumns(final Element table,
      final List<String> headings) {
    final Map<String, List<Element>> columns = new HashMap<>();

    final Elements bodies = table.getElementsByTag("tbody");
    // The tbody rows are read on their own only when there is exactly one tbody and a thead
    // exists. Every other layout reads all rows of the table, skipping the first when it holds th
    // heading cells.
    if (bodies.size() == 1) {
      final Elements heads = table.getElementsByTag("thead");
      if (heads.isEmpty()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(" Found no heads!\n" + table.toString() + "\n####");
        }
        readRowsLeavingFirstForTh(table, headings, columns);
      } else {
        final Elements rows = bodies.get(0).getElementsByTag("tr");
        final int rowCount = rows.size();
        for (final Element row : rows) {
          handleRow(headings, columns, row, rowCount);
        }
      }
    } else {
      readRowsLeavingFirstForTh(table, headings, columns);
    }

    return columns;
  }

  private void readRowsLeavingFirstForTh(Element table, List<String> headings,
      Map<String, List<Element>> columns) {
    final Elements rows = table.getElementsByTag("tr");
    if (rows.isEmpty()) {
      return;
    }
    final Element firstRow = rows.first();
    // A first row without th cells is data, so it is kept rather than treated as the heading row.
    if (firstRow.getElementsByTag("th").isEmpty()) {
      handleRow(headings, columns, firstRow, this.rowCount);
    }

    final int rowCount = rows.size();
    for (int i = 1; i < rowCount; i++) {
      handleRow(headings, columns, rows.get(i), rowCount);
    }
  }

  private void handleRow(final List<String> headings,
      final Map<String, List<Element>> columns, final Element row,
      final int rowCount) {
    final int maxColumns = headings.size();
    int currentColumnIndex = 0;
    cellLoop:
    for (final Element cell : row.getElementsByTag("td")) {
      // Cells past the last heading are dropped.
      if (currentColumnIndex < maxColumns) {
        // Columns still covered by an earlier rowspan get a null placeholder and are skipped. If
        // that runs past the last column, the current td is dropped.
        while (spanTracker.decrementRow(currentColumnIndex)) {
          final String label = headings.get(currentColumnIndex);
          final List<Element> cells = getCells(columns, label);
          cells.add(null);
          ++currentColumnIndex;
          if (currentColumnIndex >= maxColumns) {
            continue cellLoop;
          }
        }
        spanTracker.setRowSpan(currentColumnIndex, cell.attr("rowspan"),
            rowCount);
        final String label = headings.get(currentColumnIndex);
        final List<Element> cells = getCells(columns, label);
        cells.add(cell);

        final Integer colSpan = HtmlUtils.parseAttributeValueAsInt(cell,
            "colspan");
        if (colSpan != null) {
          // The colspan is clamped to the columns left: with 4 headings at index 2, colspan 5
          // gives 2, adding one placeholder for index 3 and moving on to index 4. A colspan of
          // zero or less just advances one column.
          final int actualSpan = Math.min(maxColumns - currentColumnIndex,
              colSpan.intValue());
          if (actualSpan > 0) {
            for (int i = 1; i < actualSpan; i++) {
              getCells(columns, headings.get(currentColumnIndex + i)).add(null);
            }
            currentColumnIndex += actualSpan;
          } else {
            ++currentColumnIndex;
          }
        } else {
          ++currentColumnIndex;
        }
      }
    }
    // Trailing columns without a td still consume pending rowspans, so the counters stay in step
    // with the rows.
    for (; currentColumnIndex < maxColumns; currentColumnIndex++) {
      if (spanTracker.decrementRow(currentColumnIndex)) {
        final String label = headings.get(currentColumnIndex);
        final List<Element> cells = getCells(columns, label);
        cells.add(null);
      }
    }
  }

  /**
   * Creates and registers the list for a label on first use, so later calls for the same label
   * append to it.
   */
  private static List<Element> getCells(final Map<String, List<Element>> columns,
      final String label) {
    List<Element> cells = columns.get(label);
    if (cells == null) {
      cells = new ArrayList<>(32);
      columns.put(label, cells);
    }
    return cells;
  }

  List<String> getHeadings() {
    return headings;
  }

  int rowCount() {
    return rowCount;
  }

  @Nullable
  Element getCell(final String columnName, final int rowIndex,
      final MergeMetadata metadata) {
    final List<Element> cells = findCell(columnName, metadata);
    // Null is returned for an unknown column, for a row past the end of that column's list, or for
    // a span placeholder.
    if (cells != null && cells.size() > rowIndex) {
      final Element cell = cells.get(rowIndex);
      return cell;
    }
    return null;
  }

  /**
   * A direct match on the column name wins. Otherwise the first translated alternative that exists
   * as a heading is used, and null is returned when none does.
   */
  private List<Element> findCell(final String columnName,
      final MergeMetadata metadata) {
    List<Element> cells = columns.get(columnName);
    if (cells == null) {
      final Set<String> alternatives = metadata.translate(columnName);
      if (alternatives != null) {
        for (final String alternative : alternatives) {
          final List<Element> altCells = columns.get(alternative);
          if (altCells != null) {
            return altCells;
          }
        }
      }
    }
    return cells;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).append("headings", headings)
        .append("spanTracker", spanTracker).append("columns", toString(columns))
        .append("rowCount", rowCount).toString();
  }

  private String toString(final Map<String, List<Element>> columns) {
    final StringBuilder buffer = new StringBuilder(64);
    for (final Map.Entry<String, List<Element>> entry : columns.entrySet()) {
      buffer.append(entry.getKey()).append(": ");
      for (final Element element : entry.getValue()) {
        buffer.append("\n   ").append(element.toString());
      }
    }

    return buffer.toString();
  }
}
