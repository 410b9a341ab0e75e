/*
 * Fixes the tracked type to ProjectCreationService, so getService returns the registered project
 * creation service or null; SingleProjectCreationServiceAccessor creates this factory through
 * Spring constructor autowiring.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.service.project;

import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectCreationService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.OptionalServiceFactory;

import org.osgi.framework.BundleContext;

class ProjectCreationServiceFactory
    extends OptionalServiceFactory<ProjectCreationService>
{
  ProjectCreationServiceFactory(final BundleContext bundleContext)
  {
    super(bundleContext,
        de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectCreationService.class);
  }
}
