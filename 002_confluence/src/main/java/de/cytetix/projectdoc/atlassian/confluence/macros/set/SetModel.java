/*
 * Combines the rows of several parsed tables into one result set. The first table added seeds the
 * rows, and also the column names if none were given. Each later table is applied with the
 * configured operation, matching rows by id. Row cell lists are modified in place by padding and
 * merging.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.set;

import de.cytetix.projectdoc.atlassian.confluence.util.Alternatives;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SetModel {
  private static final Logger LOG = LoggerFactory.getLogger(SetModel.class);

  private static final String SET_OPERATION_AND = "and";
  private static final String SET_OPERATION_OR = "or";
  static final String SET_OPERATION_NOT = "not";

  private final Alternatives translation;
  private final String setOperation;
  private List<String> columnNames;
  private final List<Row> rows = new ArrayList<Row>();
  /**
   * False until the first add; that call seeds the rows instead of applying the set operation.
   */
  private boolean initialized;

  SetModel(final Alternatives translation, final String setOperation, final List<String> columnNames) {
    this.translation = translation;
    this.setOperation = setOperation;
    this.columnNames = columnNames;
  }

  int rowCount() {
    return rows.size();
  }

  List<String> getColumnNames() {
    return columnNames;
  }

  List<Row> getRows() {
    return rows;
  }

  /**
   * Example with the first table having ids {1, 2, 3} and a second with {2, 4}: "and" leaves {2}
   * with merged cells, "or" gives {1, 2, 3, 4}, and "not" gives {1, 3}.
   */
  public void add(final TableModel table) {
    if (!initialized) {
      if (columnNames.isEmpty()) {
        this.columnNames = table.getHeadings();
      }
      // Seeded rows are padded up to the column count but never truncated, so a row may hold more
      // cells than there are column names.
      final int columnCount = columnNames.size();
      for (final Row row : table.getRows()) {
        ensureColumnCount(columnCount, row);
        rows.add(row);
      }

      initialized = true;
      return;
    }

    final List<Row> tableRows = table.getRows();

    switch (setOperation) {
      case SET_OPERATION_AND:
        for (final Iterator<Row> itr = rows.iterator(); itr.hasNext();) {
          final Row row = itr.next();
          final int index = tableRows.indexOf(row);
          if (index != -1) {
            final Row other = tableRows.get(index);
            row.mergeWith(translation, other);
          } else {
            itr.remove();
          }
        }
        break;
      case SET_OPERATION_OR:
        // A row whose id is new is appended; for an id already present, the second table's values
        // only fill blank cells of the kept row.
        for (final Row row : tableRows) {
          final int index = rows.indexOf(row);
          if (index == -1) {
            rows.add(row);
          } else {
            final Row current = rows.get(index);
            current.mergeWith(translation, row);
          }
        }
        break;
      case SET_OPERATION_NOT:
        rows.removeAll(tableRows);
        break;
      // An unknown operation leaves the result as it was after the earlier tables; later tables
      // add nothing.
      default:
        if (LOG.isWarnEnabled()) {
          LOG.warn("Unknown set operation '{}'. Skipping ...", setOperation);
        }
        break;
    }
  }

  private void ensureColumnCount(final int columnCount, final Row row) {
    final List<String> cells = row.getCells();
    final int missingColumnCount = columnCount - cells.size();
    if (missingColumnCount > 0) {
      for (int i = 0; i < missingColumnCount; i++) {
        cells.add("");
      }
    }
  }

}
