package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.tools.document.IdMatcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.IncludeExcludeIdMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks reindexing of related content entities.
 */
public final class ReindexTracker {
  // ---&nbsp;Members------------------------------------------------------------------------------

  private final IdMatcher stopHandlingTransitivity;

  /**
   * Entities are added in the order tracked, and duplicates are not filtered out.
   */
  private final List<ContentEntityObject> scheduledForReindexing;

  /**
   * Only read, never added to here; the caller owns this list and keeps it up to date.
   */
  private final List<Long> alreadyUpdated;

  // --- constructors ---------------------------------------------------------

  /**
   * Initializes the tracker with an empty matcher.
   */
  public ReindexTracker() {
    // Uses the empty matcher, so only the already updated IDs make matches return true.
    this(IncludeExcludeIdMatcher.EMPTY);
  }

  /**
   * Initializes the tracker with no already updated pages.
   *
   * @param stopHandlingTransitivity
   *          defines IDs for pages that do not require reindexing.
   */
  public ReindexTracker(final IdMatcher stopHandlingTransitivity) {
    // The empty list is immutable, so this tracker never reports any ID as already updated.
    this(stopHandlingTransitivity, Collections.<Long> emptyList()); // NOSONAR
  }

  /**
   * Initializes the tracker.
   *
   * @param stopHandlingTransitivity
   *          defines IDs for pages that do not require reindexing.
   * @param alreadyUpdated
   *          the list of pages that were already updated (or reindexed).
   */
  public ReindexTracker(final IdMatcher stopHandlingTransitivity,
      final List<Long> alreadyUpdated) {
    // Starts with room for 64 entries to avoid early resizing; the list grows beyond that as
    // needed.
    this.scheduledForReindexing = new ArrayList<ContentEntityObject>(64);

    this.stopHandlingTransitivity = stopHandlingTransitivity;
    this.alreadyUpdated = alreadyUpdated;
  }

  // --- business -------------------------------------------------------------

  /**
   * Returns the matcher for IDs of pages that do not require reindexing.
   *
   * @return the matcher that stops handling transitivity.
   */
  public IdMatcher getStopHandlingTransitivity() {
    return stopHandlingTransitivity;
  }

  /**
   * Returns the objects that should be reindexed.
   *
   * @return a list of entity objects that should be reindexed.
   */
  public List<ContentEntityObject> getScheduledForReindexing() {
    // Returns the live list, so callers see later tracks and can change its contents.
    return scheduledForReindexing;
  }

  /**
   * Checks whether there was an update or not.
   *
   * @return {@code false} if nothing was updated, {@code true} otherwise.
   */
  public boolean requiresReindex() {
    return !scheduledForReindexing.isEmpty();
  }

  /**
   * Checks whether the given ID was already updated or is excluded from
   * transitive handling.
   *
   * @param documentId
   *          the ID of an object to check.
   * @return {@code true} if the given object was already updated or is
   *         excluded from transitive handling.
   */
  public boolean matches(final long documentId) {
    // True when the ID is in the caller's updated list or matched by the matcher; callers use this
    // to skip the ID.
    return alreadyUpdated.contains(documentId)
        || stopHandlingTransitivity.matches(documentId);
  }

  /**
   * Track for reindexing.
   *
   * @param entity
   *          the item to reindex.
   */
  public void track(final ContentEntityObject entity) {
    scheduledForReindexing.add(entity);
  }
}
