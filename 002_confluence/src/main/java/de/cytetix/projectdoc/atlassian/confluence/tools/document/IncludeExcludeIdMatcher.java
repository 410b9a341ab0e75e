package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Matches all IDs that are included in the include list and that are not
 * included in the exclude list.
 */
public final class IncludeExcludeIdMatcher implements IdMatcher {
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  /**
   * Matches nothing, because its include set is always empty.
   */
  public static final IdMatcher EMPTY = new IncludeExcludeIdMatcher();

  private final Set<Long> included = new HashSet<Long>();

  private final Set<Long> excluded = new HashSet<Long>();

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   */
  private IncludeExcludeIdMatcher() {
    // default.
  }

  /**
   * Default constructor for a single include list.
   * 
   * @param included the set of included IDs.
   */
  private IncludeExcludeIdMatcher(final Set<Long> included) {
    // The IDs are copied, so later changes to the caller's set do not affect this matcher.
    this.included.addAll(included);
  }

  /**
   * Default constructor.
   * 
   * @param included the set of included IDs.
   * @param excluded the set of excluded IDs.
   */
  private IncludeExcludeIdMatcher(final Set<Long> included,
      final Set<Long> excluded) {
    this.included.addAll(included);
    this.excluded.addAll(excluded);
  }

  /**
   * Factory method to include all of the given IDs.
   * 
   * @param included the included IDs.
   * @return the created matcher.
   */
  public static IdMatcher all(final Set<Long> included) {
    return new IncludeExcludeIdMatcher(included);
  }

  /**
   * Factory method to include all of the given IDs.
   * 
   * @param ids the IDS to include in the matcher.
   * @return the created matcher.
   */
  public static IdMatcher all(final Long... ids) {
    // Duplicate IDs collapse into one entry; calling with no arguments gives a matcher that
    // matches nothing.
    return new IncludeExcludeIdMatcher(new HashSet<Long>(Arrays.asList(ids)));
  }

  /**
   * Factory method for the first creation.
   * 
   * @param included the included IDs.
   * @param excluded the excluded IDs.
   * @return the created matcher.
   */
  public static IdMatcher create(final Set<Long> included,
      final Set<Long> excluded) {
    return new IncludeExcludeIdMatcher(included, excluded);
  }

  // ********************************* Methods ********************************

  @Override
  public boolean matches(final Long id) {
    // Exclusion wins when an ID is in both sets; an empty include set matches nothing.
    return included.contains(id) && !excluded.contains(id);
  }

  @Override
  public String toString() {
    return "included: " + included + ", excluded: " + excluded;
  }

}
