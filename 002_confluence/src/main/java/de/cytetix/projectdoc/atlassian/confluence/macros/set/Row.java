/*
 * A table row identified by an id, holding cell HTML in the order of a heading list, with lookup
 * by column name that falls back to the alternative headings the translation offers. Merging pulls
 * another row's headings and non-blank cells into this one, filling only blank cells. Equality,
 * hashing and ordering use the id alone, so rows from different tables count as the same row when
 * their ids match. The headings list comes from the table that built the row, and rows of one
 * table share that list object, so headings added by a merge show up for all of them.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.set;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.Alternatives;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Row implements Comparable<Row> {
  private static final Logger LOG = LoggerFactory.getLogger(Row.class);

  private final List<String> headings;
  private final String id;
  private final List<String> cells;

  Row(final List<String> headings, final String id, final List<String> cells) {
    this.headings = headings;
    this.id = id;
    this.cells = cells;
  }

  public String getId() {
    return id;
  }

  public List<String> getCells() {
    return cells;
  }

  /**
   * Finds the column by exact heading first, then by the first alternative that is a heading;
   * returns "" when nothing matches or the row has fewer cells than that position, e.g. headings
   * [Id, Age] with cells [7] give "" for "Age" because index 1 is not below size 1.
   */
  public String getCell(final String columnName, final Alternatives translation) {
    int index = headings.indexOf(columnName);
    if (index < 0) {
      final Set<String> alternatives = translation.getAlternatives(columnName);
      for (final String alternative : alternatives) {
        index = headings.indexOf(alternative);
        if (index >= 0) {
          break;
        }
      }
    }
    if (index < 0 || index >= cells.size()) {
      return "";
    }

    return cells.get(index);
  }

  /**
   * Uses the same name-then-alternatives lookup as getCell, but only overwrites a cell that counts
   * as blank, so a value already in this row always wins over the incoming one.
   */
  private void replaceCellIfEmpty(final String columnName, final Alternatives translation,
      final String cell) {
    int index = headings.indexOf(columnName);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Found '{}' in {} on index {} with cell size {}.", columnName, headings, index, cells.size());
    }

    if (index < 0) {
      final Set<String> alternatives = translation.getAlternatives(columnName);
      if (!alternatives.isEmpty()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Checking alternatives {} since column name '{}' NOT FOUND in {} ...", alternatives, columnName,
              headings);
        }
        for (final String alternative : alternatives) {
          index = headings.indexOf(alternative);
          if (index >= 0) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Found Alternatives '{}'!", alternative, columnName, headings);
            }
            break;
          }
        }
      }
    }

    if (index >= 0 && index < cells.size()) {
      LOG.debug("Column name '{}' found.", columnName);
      if (EmptyPageBodyHelper.isBlankValue(cells.get(index))) {
        cells.set(index, cell);
      }
    } else if (LOG.isDebugEnabled()) {
      LOG.debug("Column name '{}' NOT FOUND!", columnName);
    }
  }

  /**
   * Trace: this has headings [Id, Name], cells [1, ""]; other has [Id, Name, City], cells [1, Bob,
   * Rome]. City is added and one "" is padded, giving [1, "", ""]; then Id keeps 1, Name gets Bob,
   * City gets Rome, giving [1, Bob, Rome].
   */
  public void mergeWith(final Alternatives translation, final Row other) {
    final int count = mergeHeadings(translation, other.headings);
    // One empty cell per appended heading, so the new heading positions exist before
    // replaceCellIfEmpty checks the index against the cell count.
    for (int i = count; i > 0; i--) {
      cells.add("");
    }

    for (final String heading : headings) {
      final String cell = other.getCell(heading, translation);
      if (StringUtils.isNotBlank(cell)) {
        replaceCellIfEmpty(heading, translation, cell);
      }
    }
  }

  private int mergeHeadings(final Alternatives translation, final List<String> headings) {
    int count = 0;
    for (final String heading : headings) {
      if (!containsHeadingOrTranslation(translation, heading)) {
        this.headings.add(heading);
        count++;
      }
    }
    return count;
  }

  /**
   * A heading counts as present when it is here literally or when its reverse lookup in the
   * translation is here, so a translated heading is not added a second time.
   */
  private boolean containsHeadingOrTranslation(final Alternatives translation, final String heading) {
    if (!this.headings.contains(heading)) {
      final String alternative = translation.reverseLookup(heading);
      return this.headings.contains(alternative);
    }
    return true;
  }

  @Override
  public int compareTo(final Row other) {
    return this.id.compareTo(other.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Id-only equality is what lets the set operations find rows through indexOf and removeAll
   * across tables.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Row other = (Row) obj;
    return id.equals(other.id);
  }

  @Override
  public String toString() {
    return id + ": " + cells;
  }

}
