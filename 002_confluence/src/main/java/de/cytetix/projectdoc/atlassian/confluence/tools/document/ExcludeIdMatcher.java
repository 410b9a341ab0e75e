package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import java.util.HashSet;
import java.util.Set;

/**
 * Matches all IDs that are not included in the exclude list and that are
 * matched by the delegate.
 */
public final class ExcludeIdMatcher implements IdMatcher {
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  /**
   * An ID matches only if it is not excluded and the delegate also accepts it; the exclusion is
   * checked first.
   */
  private final IdMatcher delegate;

  private final Set<Long> excluded = new HashSet<Long>();

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   * 
   * @param delegate the matcher to delegate to.
   * @param excluded the set of excluded IDs.
   */
  private ExcludeIdMatcher(final IdMatcher delegate,
      final Set<Long> excluded) {
    this.delegate = delegate;
    // The IDs are copied, so later changes to the caller's set do not affect this matcher.
    this.excluded.addAll(excluded);
  }

  /**
   * Default constructor.
   * 
   * @param delegate the matcher to delegate to.
   * @param excluded the excluded ID.
   */
  private ExcludeIdMatcher(final IdMatcher delegate, final Long excluded) {
    this.delegate = delegate;
    // A null ID is stored as is, and later lookups for a null ID will then count as excluded.
    this.excluded.add(excluded);
  }

  /**
   * Factory method for the first creation.
   * 
   * @param matcher the matcher to delegate to.
   * @param excluded the excluded IDs.
   * @return the created matcher.
   */
  public static IdMatcher create(final IdMatcher matcher,
      final Set<Long> excluded) {
    return new ExcludeIdMatcher(matcher, excluded);
  }

  /**
   * Factory method for the first creation.
   * 
   * @param matcher the matcher to delegate to.
   * @param excluded the excluded ID.
   * @return the created matcher.
   */
  public static IdMatcher create(final IdMatcher matcher,
      final Long excluded) {
    return new ExcludeIdMatcher(matcher, excluded);
  }

  // ********************************* Methods ********************************

  @Override
  public boolean matches(final Long id) {
    // A HashSet lookup accepts null, so a null ID is passed on to the delegate unless null was
    // excluded.
    return !excluded.contains(id) && delegate.matches(id);
  }

  @Override
  public String toString() {
    return "excluded: " + excluded + ", delegate: " + delegate;
  }

}
