/*
 * Merges the rows of several HTML tables into one Confluence-styled table, taking the columns,
 * their styles and the sort column from MergeMetadata. renderTable writes the head, then the body,
 * then the foot into one shared buffer. The body builds a TableModel per source table and renders
 * each row's cells in metadata column order. It drops rows rejected by the discard settings or
 * already seen, and sorts what is left when a sort column is set. A RowTracker collects per-row
 * facts that the discard rules test. The buffer is never reset, so a second renderTable call
 * appends to the output of the first.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.table;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TableRenderer {
  private static final Logger LOG = LoggerFactory
      .getLogger(TableRenderer.class);

  private static final String PARAM_TR_CLASS = "css-tr";
  private static final String PARAM_TH_CLASS = "css-th";

  private final MacroParameterConfig parameterConfig;
  private final Elements tables;

  private final MergeMetadata metadata;

  private final StringBuilder buffer;

  private final DiscardControl discardControl;

  TableRenderer(final MacroParameterConfig parameterConfig,
      final Elements tables) {
    this.parameterConfig = parameterConfig;
    this.tables = tables;

    metadata = MergeMetadata.fromTables(parameterConfig, tables);

    // Starting capacity of 4096 characters per source table.
    buffer = new StringBuilder(4096 * tables.size());

    discardControl = new DiscardControl(parameterConfig);
  }

  /**
   * Its flags only ever switch from false to true, so a row's state is the union over all cells
   * tracked for it.
   */
  private static final class RowTracker {
    private final DiscardControl discardControl;

    private boolean hasLink;
    private boolean hasItems;
    private boolean hasEmptyCell;
    private boolean hasFilledCell;
    private boolean hasCheckedCheckbox;
    private boolean hasUncheckedCheckbox;
    private boolean hasStrikethrough;

    private RowTracker(final DiscardControl discardControl) {
      this.discardControl = discardControl;
    }

    private boolean isEmptyRow() {
      return !hasFilledCell;
    }

    private boolean isFullyFilledRow() {
      return !hasEmptyCell;
    }

    private boolean isPartiallyFilledRow() {
      return hasEmptyCell && hasFilledCell;
    }

    /**
     * The rules are checked in order, and the first match discards the row. For example, with
     * discardNoLinks set, a row whose cells contain no a element is dropped even if every cell is
     * filled.
     */
    private boolean discard() {
      if (discardControl.discardEmpty && isEmptyRow()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("discardControl.discardEmpty && isEmptyRow()");
        }
        return true;
      }
      if (discardControl.discardFull && isFullyFilledRow()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("discardControl.discardFull && isFullyFilledRow()");
        }
        return true;
      }
      if (discardControl.discardPartial && isPartiallyFilledRow()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("discardControl.discardPartial && isPartiallyFilledRow()");
        }
        return true;
      }
      if (discardControl.discardNoLinks && !hasLink) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("discardControl.discardNoLinks && !hasLink");
        }
        return true;
      }
      if (discardControl.discardNoItems && !hasItems) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("discardControl.discardNoItems && !hasItems");
        }
        return true;
      }
      if (discardControl.discardChecked && hasCheckedCheckbox) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("discardControl.discardChecked && hasCheckedCheckbox");
        }
        return true;
      }
      if (discardControl.discardUnchecked && hasUncheckedCheckbox) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("discardControl.discardUnchecked && hasUncheckedCheckbox");
        }
        return true;
      }
      if (discardControl.discardStrikethrough && hasStrikethrough) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("discardControl.discardStrikedThrough");
        }
        return true;
      }

      return false;
    }

    public void track(final Element cell) {
      final boolean blank;
      if (cell == null) {
        blank = true;
      } else {
        final Elements images = cell.getElementsByTag("img");
        // A cell counts as filled if it has an image or non-whitespace text.
        blank = images.isEmpty() && StringUtils.isBlank(cell.text());
      }

      if (blank) {
        if (!hasEmptyCell) {
          hasEmptyCell = true;
        }
      } else {
        // Checkbox state is read only from inline-task-list elements inside filled cells.
        final Elements checkboxes = getCheckboxes(cell);
        if (!checkboxes.isEmpty()) {
          hasCheckedCheckbox = hasCheckedCheckbox || hasChecked(checkboxes);
          hasUncheckedCheckbox = hasUncheckedCheckbox || hasUnchecked(checkboxes);
        }

        if (!hasFilledCell) {
          hasFilledCell = true;
        }

        if (!hasLink || !hasItems) {
          final Elements links = cell.getElementsByTag("a");
          if (!links.isEmpty()) {
            if (!hasLink) {
              hasLink = true;
            }
            // Links with class projectdoc-no-docs do not count as items, so a row whose only links
            // carry that class has a link but no items.
            if (!hasItems) {
              for (final Element link : links) {
                if (!link.hasClass("projectdoc-no-docs")) {
                  hasItems = true;
                  break;
                }
              }
            }
          }
        }

        if (!hasStrikethrough) {
          final Elements strikedThrough = cell.getElementsByTag("s");
          if (!strikedThrough.isEmpty()) {
            hasStrikethrough = true;
          }
        }
      }
    }

    private boolean hasChecked(final Elements checkboxes) {
      for (final Element element : checkboxes) {
        // Any descendant with the checked class marks the row as having a checked box.
        final Elements checked = element.getElementsByClass("checked");
        if (!checked.isEmpty()) {
          return true;
        }
      }

      return false;
    }

    private boolean hasUnchecked(final Elements checkboxes) {
      for (final Element element : checkboxes) {
        for (final Element item : element.getElementsByTag("li")) {
          // Any list item without the checked class counts as unchecked, so a list with both kinds
          // sets both flags.
          if (!item.hasClass("checked")) {
            return true;
          }
        }
      }

      return false;
    }

    private Elements getCheckboxes(final Element cell) {
      return cell.getElementsByClass("inline-task-list");
    }
  }

  public String renderTable() {
    renderHead();
    final boolean hasBody = renderBody();
    // An empty string is returned when no row survives, even though the head has already been
    // written to the buffer.
    if (!hasBody) {
      return "";
    }
    renderFoot();

    return buffer.toString();
  }

  private void renderHead() {
    // The table class falls back to confluenceTable and the th class to confluenceTh when the
    // parameters are not set.
    final String encodedCssTable = parameterConfig.getParameterAsEncodedCss(
        "css", "confluenceTable", null);

    final String encodedCssTr =
        parameterConfig.getParameterAsEncodedCss(PARAM_TR_CLASS, null);

    buffer.append("<div class=\"table-wrap\"><table class=\"").append(
        encodedCssTable);
    buffer.append("\">");

    buffer.append("\n  <thead>\n    <tr");
    if (StringUtils.isNotBlank(encodedCssTr)) {
      buffer.append(" class=\"").append(encodedCssTr).append('"');
    }
    buffer.append('>');
    final String encodedCssTh = parameterConfig.getParameterAsEncodedCss(
        PARAM_TH_CLASS, "confluenceTh", null);

    int count = 0;
    for (final String label : metadata.getColumnNames()) {
      final String stylesTh = metadata.getColumnStyle(count);

      buffer.append("<th class=\"").append(encodedCssTh).append('"');
      if (StringUtils.isNotBlank(stylesTh)) {
        buffer.append(" style=\"").append(stylesTh).append('"');
      }
      // data-column holds the zero-based column position. The label is HTML-encoded here, while
      // the CSS values arrive already encoded from the config.
      buffer.append(" data-column=\"").append(count)
          .append("\" tabindex=\"0\">").append(EncodingUtils.htmlEncode(label))
          .append("</th>");

      ++count;
    }

    buffer.append("    </tr>\n  </thead>\n");
  }

  private boolean renderBody() {
    int rowCount = 0;
    buffer.append("  <tbody>");
    // Holds each rendered row's full HTML, so identical rows, within one table or across tables,
    // are emitted only once.
    final Set<String> encounteredRows = new HashSet<>();
    final List<ComparableRow> orderedRows = new ArrayList<>();
    final String sortColumnName = metadata.getSortColumnName();
    for (final Element table : tables) {
      final TableModel model = new TableModel(table);
      String sortColumnText = null;
      final int totalRows = model.rowCount();
      // The metadata column count is the upper bound for any colspan written out.
      final int totalColumns = metadata.getColumnNames().size();
      for (int rowIndex = 0; rowIndex < totalRows; rowIndex++) {
        final StringBuilder rowBuffer = new StringBuilder(2048);
        rowBuffer.append("<tr>");
        final RowTracker rowTracker = new RowTracker(discardControl);

        int count = 0;
        for (final String columnName : metadata.getColumnNames()) {
          final Element cell = model.getCell(columnName, rowIndex, metadata);
          // Missing or span-covered cells emit no td and are not tracked, so they never mark the
          // row as having an empty cell.
          if (cell == null) {
            ++count;
            continue;
          }

          if (columnName.equals(sortColumnName)) {
            sortColumnText = cell.text();
          }

          rowTracker.track(cell);

          final String stylesTd = metadata.getColumnStyle(count++);
          rowBuffer.append("<td class=\"confluenceTd\"");
          if (StringUtils.isNotBlank(stylesTd)) {
            rowBuffer.append(" style=\"").append(stylesTd).append('"');
          }
          final Integer rowSpan = HtmlUtils.parseAttributeValueAsInt(cell,
              "rowspan");
          if (rowSpan != null) {
            // Row spans are clamped to the row count of the current source table.
            rowBuffer.append(" rowspan=\"")
                .append(Math.min(totalRows, rowSpan.intValue())).append('"');
          }
          final Integer colSpan = HtmlUtils.parseAttributeValueAsInt(cell,
              "colspan");
          if (colSpan != null) {
            final int actualSpan = Math.min(totalColumns, colSpan.intValue());
            if (actualSpan > 0) {
              rowBuffer.append(" colspan=\"").append(actualSpan).append('"');
              // count is moved past the extra columns covered, so style lookups for later cells
              // skip them.
              count += actualSpan - 1;
            }
          }

          // The cell's inner HTML is copied as is.
          final String cellText = cell.html();
          rowBuffer.append('>').append(cellText).append("</td>");
        }

        if (!rowTracker.discard()) {
          rowBuffer.append("</tr>\n");
          final String row = rowBuffer.toString();

          // The row is counted and queued only the first time its exact HTML is seen.
          if (encounteredRows.add(row)) {
            rowCount++;
            final ComparableRow comparableRow = new ComparableRow(
                sortColumnText, row);
            orderedRows.add(comparableRow);
          }
        } else if (LOG.isDebugEnabled()) {
          LOG.debug("Discarded row {} of {} ...", rowIndex, totalRows);
        }

        // Reset so that a row without a sort-column cell does not carry over the previous row's
        // sort text.
        sortColumnText = null;
      }

    }

    // Rows stay in source order unless a sort column name is set.
    if (StringUtils.isNotBlank(sortColumnName)) {
      Collections.sort(orderedRows);
    }

    ComparableRow.toTable(buffer, orderedRows);
    buffer.append("  </tbody>");

    // Only kept, distinct rows are counted, so a body whose rows were all discarded or duplicates
    // makes renderTable return an empty string.
    return rowCount > 0;
  }

  private void renderFoot() {
    buffer.append("</table></div>");
  }

  /**
   * Ready only when the metadata yields at least one column name.
   */
  boolean isReady() {
    return !metadata.getColumnNames().isEmpty();
  }

}
