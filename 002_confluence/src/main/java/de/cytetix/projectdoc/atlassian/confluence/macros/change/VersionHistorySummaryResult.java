/*
 * Keeps version history summaries in insertion order, coming from a root entity and possibly from
 * transcluded pages. It also remembers the ids of the summaries added for the root itself, so
 * callers iterating the mixed list can tell the root's own entries from transcluded ones.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.change;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.VersionHistorySummary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class VersionHistorySummaryResult
    implements Iterable<VersionHistorySummary>
{
  private final ContentEntityObject rootEntity;
  /**
   * Holds ids of summaries added for the root entity, not ids of every page seen; isDirectSummary
   * checks against these.
   */
  private final Set<Long> directSummaries = new HashSet<>();
  private final List<VersionHistorySummary> summaries =
      new ArrayList<VersionHistorySummary>(32);

  /**
   * Set by the fetcher only; it stays false when transclusions were not included.
   */
  private boolean hasTransclusions;

  VersionHistorySummaryResult(final ContentEntityObject rootEntity)
  {
    this.rootEntity = rootEntity;
  }

  boolean hasTransclusions()
  {
    return hasTransclusions;
  }

  void setHasTransclusions(final boolean value)
  {
    hasTransclusions = value;
  }

  /**
   * The argument is matched against summary ids recorded by addAll for the root entity.
   */
  boolean isDirectSummary(final long pageId)
  {
    return directSummaries.contains(pageId);
  }

  @Override
  public Iterator<VersionHistorySummary> iterator()
  {
    return summaries.iterator();
  }

  public boolean isEmpty()
  {
    return summaries.isEmpty();
  }

  public boolean addAll(final ContentEntityObject entity,
      final List<VersionHistorySummary> versionHistorySummaries)
  {
    // This is an identity comparison: only the same object passed to the constructor marks
    // summaries as direct, and an equal entity loaded separately does not. Summaries are appended
    // in every case, so duplicates across calls are kept.
    if (rootEntity == entity)
    {
      for (final VersionHistorySummary summary : versionHistorySummaries)
      {
        directSummaries.add(summary.getId());
      }
    }

    return summaries.addAll(versionHistorySummaries);
  }

  public int size()
  {
    return summaries.size();
  }
}
