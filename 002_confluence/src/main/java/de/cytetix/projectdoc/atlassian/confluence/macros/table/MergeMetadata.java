/*
 * Works out the column names and header styles of the merged table from the header rows of the
 * source tables. It also holds the sort column and header translations read from macro parameters.
 * fromTables either takes the column list from the select parameter and looks up styles for those
 * names, or builds the list from every table's header cells in first-seen order. calcHeadRow finds
 * each header row, and tables with more than one thead contribute nothing.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.table;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.Alternatives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata collected for the tables to merge.
 */
final class MergeMetadata
{

  private final static Logger LOG = LoggerFactory
      .getLogger(MergeMetadata.class);

  // ********************************* Fields *********************************

  private final String sortColumnName;

  private final List<String> columnNames;

  private final List<String> columnStyles;

  private final Alternatives translation;

  // ****************************** Constructors ******************************

  private MergeMetadata(final MacroParameterConfig parameterConfig,
      final List<String> columnNames, final List<String> columnStyles)
  {
    // Null when sort-by is not given.
    this.sortColumnName = parameterConfig.getParameter(
        TableMergerMacro.PARAM_SORT_BY, null);

    this.columnNames = columnNames;
    this.columnStyles = columnStyles;

    final String text = parameterConfig
        .getParameter("header-translations", null);
    // Built from the header-translations parameter, which may be null; translate delegates to it.
    this.translation = Alternatives.fromString(text);
  }

  // ****************************** Factory Methods ***************************

  static MergeMetadata fromTables(final MacroParameterConfig parameterConfig,
      final Elements tables)
  {
    final List<String> columnNames = new ArrayList<String>();
    final String columnNamesString = parameterConfig.getParameter("select", null);
    final List<String> columnStyles = new ArrayList<String>();
    // With select, the columns and their order come only from the parameter, for example "Name,
    // Status"; header cells with other labels are ignored.
    if (columnNamesString != null)
    {
      columnNames.addAll(Arrays.asList(Utils.splitByComma(columnNamesString)));
      deriveStyles(columnNames, columnStyles, tables);
    }
    else
    {
      // Without select, each table appends its unseen header labels: headers [Name, Status]
      // followed by [Status, Owner] give [Name, Status, Owner].
      for (final Element table : tables)
      {
        parseHorizontal(columnNames, columnStyles, table);
      }
    }
    return new MergeMetadata(parameterConfig, columnNames, columnStyles);
  }

  private static void deriveStyles(final List<String> columnNames,
      final List<String> columnStyles, final Elements tables)
  {
    // Null placeholders give every selected name a style slot, so set can be called by index
    // below.
    if (!columnNames.isEmpty())
    {
      for (int i = columnNames.size(); i >= 0; i--)
      {
        columnStyles.add(null);
      }
    }

    for (final Element table : tables)
    {
      final Elements heads = table.getElementsByTag("thead");
      final int headCount = heads.size();
      // Zero or one thead is accepted; a table with more adds no styles. The warning in the inner
      // else is written when no head row could be found.
      if (headCount <= 1)
      {
        final Element row = calcHeadRow(table, heads, headCount);

        if (row != null)
        {
          final Elements ths = row.getElementsByTag("th");
          for (int i = 0; i < ths.size(); i++)
          {
            final Element th = ths.get(i);
            final String label = th.text();
            final String style = th.attr("style");
            final int index = columnNames.indexOf(label);
            // Matching is by exact header text, and only the first style found for a column is
            // kept. A th without a style attribute yields the empty string, which also fills the
            // slot.
            if (index > -1 && columnStyles.get(index) == null)
            {
              columnStyles.set(index, style);
            }
          }
        }
        else
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn(
                "Expected exact one thead element, but found {}. Skipping ...",
                headCount);
          }
        }
      }
    }
  }

  private static boolean parseHorizontal(final List<String> columnNames,
      final List<String> columnStyles, final Element table)
  {
    if (!columnNames.isEmpty())
    {
      // This runs for every table and only pads styles up to the number of names, so later
      // columns appended afterwards keep style indexes aligned with name indexes.
      for (int i = columnStyles.size(); i < columnNames.size(); i++)
      {
        columnStyles.add(null);
      }
    }

    final Elements heads = table.getElementsByTag("thead");
    final int headCount = heads.size();
    if (headCount <= 1)
    {
      final Element row = calcHeadRow(table, heads, headCount);

      if (row != null)
      {
        final Elements ths = row.getElementsByTag("th");
        for (int i = 0; i < ths.size(); i++)
        {
          final Element th = ths.get(i);
          final String label = th.text();
          final String style = th.attr("style");
          final int index = columnNames.indexOf(label);
          // Unlike deriveStyles, a known label takes its style from the latest table, so the last
          // table that lists a column decides its style.
          if (index > -1)
          {
            columnStyles.set(index, style);
          }
          else
          {
            // New labels are appended to both lists together, which keeps name and style indexes
            // aligned.
            columnNames.add(label);
            columnStyles.add(style);
          }
        }

        // Reports whether any column is known after this table, including names from earlier
        // tables.
        final boolean hasElements = !columnNames.isEmpty();
        return hasElements;
      }
      else
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(
              "Expected exact one thead element, but found {}. Skipping ...",
              headCount);
        }
      }
    }
    return false;
  }

  @Nullable
  private static Element calcHeadRow(final Element table, final Elements heads,
      final int headCount)
  {
    final Element row;
    // With one thead, that head must hold exactly one tr; otherwise null is returned.
    if (headCount == 1)
    {
      final Elements rows = heads.get(0).getElementsByTag("tr");
      if (rows.size() != 1)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(
              "Expected exact one row in table head element, but found {}. Skipping ...",
              rows.size());
        }
        return null;
      }
      row = rows.first();
    }
    else
    {
      // Without a thead, the table's first tr, which may be a body row, is treated as the header;
      // a table with no rows gives null.
      final Elements rows = table.getElementsByTag("tr");
      if (rows.isEmpty())
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(
              "Expected exact one row in table head element, but found {}. Skipping ...",
              rows.size());
        }
        return null;
      }
      row = rows.first();
    }
    return row;
  }

  // ****************************** Methods ***********************************

  String getSortColumnName()
  {
    return sortColumnName;
  }

  List<String> getColumnNames()
  {
    return columnNames;
  }

  List<String> getColumnStyles()
  {
    return columnStyles;
  }

  public Set<String> translate(final String key)
  {
    return this.translation.translate(key);
  }

  /**
   * Indexes beyond the collected styles yield the empty string, so callers may ask for any column
   * index; a stored null is still returned as null.
   */
  public String getColumnStyle(final int index)
  {
    if (index < columnStyles.size())
    {
      return columnStyles.get(index);
    }
    return "";
  }
}
