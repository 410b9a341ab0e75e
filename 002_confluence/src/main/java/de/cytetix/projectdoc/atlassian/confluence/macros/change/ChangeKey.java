/*
 * Identifies one change-log row by the modifier's user name and the formatted date string, not by
 * the raw Date. Equality, hashCode and ordering all use just these two values. As a result, two
 * versions by the same user that format to the same string, such as the same day under a day-level
 * pattern, end up as one key. ChangeLog's TreeMap relies on this to merge them into one row.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.change;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

class ChangeKey implements Comparable<ChangeKey> {
  private final ConfluenceUser user;
  /**
   * The raw date is kept for callers but plays no part in equality, hashing or ordering.
   */
  private final Date lastModificationDate;
  private final String formattedDate;

  ChangeKey(final ConfluenceUser user, final Date lastModificationDate,
      final String formattedDate) {
    this.user = user;
    this.lastModificationDate = lastModificationDate;
    this.formattedDate = formattedDate;
  }

  ConfluenceUser getUser() {
    return user;
  }

  Date getLastModificationDate() {
    return lastModificationDate;
  }

  String getFormattedDate() {
    return formattedDate;
  }

  @Override
  public int compareTo(final ChangeKey o) {
    // Keys sort by the formatted string compared character by character, then by user name. This
    // gives ascending time order only for patterns like the default "yyyy-MM-dd", whose text sorts
    // like the dates themselves.
    final int result = formattedDate.compareTo(o.formattedDate);
    if (result == 0) {
      return user.getName().compareTo(o.user.getName());
    }
    return result;
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 37 * result + user.getName().hashCode();
    result = 37 * result + formattedDate.hashCode();
    return result;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }
    if ((object == null) || (getClass() != object.getClass())) {
      return false;
    }

    final ChangeKey other = (ChangeKey) object;
    return user.getName().equals(other.user.getName())
        && formattedDate.equals(other.formattedDate);
  }

  @Override
  public String toString() {
    return this.user.getName() + ':' + formattedDate;
  }
}
