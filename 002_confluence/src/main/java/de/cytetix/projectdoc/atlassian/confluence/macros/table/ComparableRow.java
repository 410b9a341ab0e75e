package de.cytetix.projectdoc.atlassian.confluence.macros.table;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Rendered rows that are sorted together by the text of their sort column; rows without sort text
 * come last. Later rows added to a row, like the definitions of a term, stay with it.
 */
final class ComparableRow implements Comparable<ComparableRow>
{
  // ********************************* Fields *********************************

  private static final Comparator<String> ORDER =
      Comparator.nullsLast(Comparator.<String>naturalOrder());

  /**
   * Natural String order is case-sensitive: "Zeta" sorts before "alpha".
   */
  @Nullable
  private final String sortText;

  private final StringBuilder rows = new StringBuilder(256);

  // ****************************** Constructors ******************************

  ComparableRow(@Nullable final String sortText, final String row)
  {
    this.sortText = sortText;
    rows.append(row);
  }

  // ********************************* Methods ********************************

  void add(final String row)
  {
    rows.append(row);
  }

  @Override
  public int compareTo(final ComparableRow o)
  {
    // Rows with the same sort text compare as equal; a stable sort keeps them in the order they
    // were added.
    return ORDER.compare(sortText, o.sortText);
  }

  /**
   * Appends in list order, so the list must be sorted before this is called.
   */
  static void toTable(final StringBuilder buffer, final List<ComparableRow> rows)
  {
    for (final ComparableRow row : rows)
    {
      buffer.append(row.rows);
    }
  }
}
