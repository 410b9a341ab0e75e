/*
 * Declares property names for link handling, each built from the projectdoc.links prefix joined to
 * a suffix equal to its second argument, plus three string values for the localization mode.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

/**
 * Provides constants concerning link handling.
 */
public class WikiLinkMode
{
  /**
   * Each suffix starts with a dot, so the keys read like projectdoc.links.aside-panel-intro.
   */
  private static final String COMPONENT_PREFIX = "projectdoc.links";

  public static final PropertyName DOCTYPE_INSTANCES_LOCALIZATION_MODE =
      new PropertyName(COMPONENT_PREFIX + ".doctype-instances-localization-mode", "doctype-instances-localization-mode");

  /**
   * Heuristic, search and children-check are the three values declared here for the localization
   * mode property above.
   */
  public static final String DOCTYPE_INSTANCES_LOCALIZATION_MODE_HEURISTIC =
      "heuristic";

  public static final String DOCTYPE_INSTANCES_LOCALIZATION_MODE_SEARCH =
      "search";

  public static final String DOCTYPE_INSTANCES_LOCALIZATION_MODE_CHILDREN_CHECK =
      "children-check";

  public static final PropertyName HIDE_RELATED_INFORMATION_INTRO =
      new PropertyName(COMPONENT_PREFIX + ".hide-related-information-intro", "hide-related-information-intro");

  public static final PropertyName ASIDE_PANEL_INTRO = new PropertyName(COMPONENT_PREFIX + ".aside-panel-intro", "aside-panel-intro");
}
