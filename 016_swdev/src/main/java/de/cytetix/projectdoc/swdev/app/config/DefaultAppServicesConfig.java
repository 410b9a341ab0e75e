/*
 * Supplies a PartitionContextProvider bean built on the imported ContextProviderSupportService,
 * importing the two component configurations so that service can be injected.
 */
package de.cytetix.projectdoc.swdev.app.config;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.swdev.subspace.PartitionContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Provides the default beans of the app.
 */
@Configuration
@Import(
{
    ConfluenceComponentImports.class, ProjectdocComponentImports.class
})
public class DefaultAppServicesConfig
{
  // Spring names this bean partitionContextProvider after the method, so it is a different bean
  // name from the one ServicesConfig registers as PartitionContextProvider.
  @Bean
  public PartitionContextProvider partitionContextProvider(
      ContextProviderSupportService support)
  {
    return new PartitionContextProvider(support);
  }
}
