/*
 * Supplies a ProjectCreationService to callers through a single getter.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.projects;

public interface ProjectCreationServiceAccessor
{
  ProjectCreationService getService();
}
