/*
 * Builds update traversal strategies, each holding an id matcher for pages where transitive
 * handling should stop. createUpdateTraversalStrategy collects the ids of the given ancestor pages
 * into that matcher. Callers then derive per-page matchers through stopHandlingTransitivity(id),
 * which leaves the strategy's own field as it was.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.config;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.tools.document.ExcludeIdMatcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.IdMatcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.IncludeExcludeIdMatcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of the service bean for configuration parameters of the
 * Projectdoc-CL plugin.
 */
public class ProjectdocPluginService implements ProjectdocPluginConfigurationService
{
  /**
   * The single matcher field is final and is set only through the private constructor, so
   * instances come only from createUpdateTraversalStrategy.
   */
  public static final class UpdateTraversalStrategy
  {
    private final IdMatcher stopHandlingTransitivity;

    private UpdateTraversalStrategy(final IdMatcher stopHandlingTransitivity)
    {
      this.stopHandlingTransitivity = stopHandlingTransitivity;
    }

    /**
     * Returns a new matcher from ExcludeIdMatcher.create, built from the stored matcher and the
     * given id; the stored field is not reassigned.
     */
    public IdMatcher stopHandlingTransitivity(final Long id)
    {
      return ExcludeIdMatcher.create(stopHandlingTransitivity, id);
    }

    public IdMatcher getStopHandlingTransitivity()
    {
      return stopHandlingTransitivity;
    }

    @Override
    public String toString()
    {
      return stopHandlingTransitivity.toString();
    }
  }

  @Override
  public UpdateTraversalStrategy createUpdateTraversalStrategy()
  {
    // Passing null means there are no ancestors, so the strategy is built from an empty id set.
    return createUpdateTraversalStrategy(null);
  }

  @Override
  public UpdateTraversalStrategy createUpdateTraversalStrategy(
      final List<Page> ancestorsToExclude)
  {
    final Set<Long> stopHandlingTransitivity = new HashSet<>();
    // Null means no exclusions, and duplicates collapse in the set, so two entries for page 42
    // give one id.
    if (ancestorsToExclude != null)
    {
      for (final Page page : ancestorsToExclude)
      {
        stopHandlingTransitivity.add(page.getId());
      }
    }
    final UpdateTraversalStrategy strategy = new UpdateTraversalStrategy(
      IncludeExcludeIdMatcher.all(stopHandlingTransitivity));
    return strategy;
  }
}
