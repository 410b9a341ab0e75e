/*
 * Registers the app's blueprint context providers as Spring beans, each created directly around
 * the ContextProviderSupportService that the imported ProjectdocComponentImports supplies.
 */
package de.cytetix.projectdoc.swdev.app.config;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.swdev.ProjectDocContextQualityProvider;
import de.cytetix.projectdoc.swdev.ProjectDocDayContextProvider;
import de.cytetix.projectdoc.swdev.subspace.PartitionContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configures the services of the plugin.
 */
@Configuration
@Import(
{
    ConfluenceComponentImports.class, ProjectdocComponentImports.class,
    AppConfluenceComponentImports.class
})
public class ServicesConfig
{
  @Bean
  public ProjectDocContextQualityProvider projectDocContextQualityProvider(
      ContextProviderSupportService support)
  {
    // The quality provider appends a localized label to new page titles on top of the shared
    // context update.
    return new ProjectDocContextQualityProvider(support);
  }

  // The bean takes its name from the method, so it is registered as ProjectDocDayContextProvider
  // with a capital letter, like the PartitionContextProvider bean below.
  @Bean
  public ProjectDocDayContextProvider ProjectDocDayContextProvider(
      ContextProviderSupportService support)
  {
    return new ProjectDocDayContextProvider(support);
  }

  @Bean
  public PartitionContextProvider PartitionContextProvider(
      ContextProviderSupportService support)
  {
    return new PartitionContextProvider(support);
  }

}
