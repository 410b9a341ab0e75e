/*
 * Spring configuration that pulls in the three import classes and builds two context providers
 * from the imported services: the partition provider from the context provider support service,
 * and the release note provider from the user helper, page manager and space admin center.
 */
package de.cytetix.projectdoc.prjmgmt.app.config;

import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.prjmgmt.ProjectdocReleaseNoteContextProvider;
import de.cytetix.projectdoc.prjmgmt.subspace.PartitionContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(
{ ConfluenceComponentImports.class, ProjectdocComponentImports.class,
    AppConfluenceComponentImports.class })
public class AppServicesConfig
{
  @Bean
  public PartitionContextProvider partitionContextProvider(
      final ContextProviderSupportService support)
  {
    return new PartitionContextProvider(support);
  }

  // Spring resolves each parameter by type from the imported beans, so the parameter order here is
  // free.
  @Bean
  public ProjectdocReleaseNoteContextProvider projectdocReleaseNoteContextProvider(
      final ProjectdocUser user, final PageManager pageManager,
      final SpaceAdminCenter spaceAdminCenter)
  {
    return new ProjectdocReleaseNoteContextProvider(user, pageManager,
        spaceAdminCenter);
  }
}
