package de.cytetix.projectdoc.confluence.tool.blueprint.partition;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;

/**
 * Adjusts the name of a document whose placeholders are already replaced.
 */
public interface NameAdjuster
{
  /**
   * Receives the name after placeholder replacement and returns the name to use.
   */
  String adjust(ProjectDocContext blueprintContext, String replacedName);
}
