/*
 * Declares two updates on a ProjectDocContext: the blueprint context update returns a context, the
 * version blueprint context update returns a boolean.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.projects;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;

public interface ProjectCreationService
{
  ProjectDocContext updateBlueprintContext(ProjectDocContext projectDocContext);

  boolean updateVersionBlueprintContext(ProjectDocContext context);
}
