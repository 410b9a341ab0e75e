package de.cytetix.projectdoc.atlassian.confluence.tools.config;

import com.atlassian.confluence.pages.Page;

import java.util.List;

/**
 * Provides access to some of the Projectdoc-CL plugin configuration
 * parameters.
 */
public interface ProjectdocPluginConfigurationService
{
  /**
   * Creates a strategy that stops transitive handling at no page, so every id passes through.
   */
  ProjectdocPluginService.UpdateTraversalStrategy createUpdateTraversalStrategy();

  /**
   * A null or empty list behaves like the no-argument variant.
   */
  ProjectdocPluginService.UpdateTraversalStrategy createUpdateTraversalStrategy(
      List<Page> ancestorsToExclude);
}
