package de.cytetix.projectdoc.confluence.tool.blueprint.partition;

/**
 * Selects the templates whose name and short description are derived from the template key.
 */
public interface BlueprintTemplateMatcher
{
  /**
   * Checks whether the template label selects the template.
   */
  boolean matches(String templateLabel);
}
