/*
 * Root Spring configuration that pulls in both import classes. It builds the one provider bean
 * from an imported support service.
 */
package de.cytetix.projectdoc.strategy.app.config;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.strategy.subspace.PartitionContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ ConfluenceComponentImports.class,
    ProjectdocComponentImports.class })
public class DefaultAppServicesConfig
{
  @Bean
  public PartitionContextProvider partitionContextProvider(
      final ContextProviderSupportService support)
  {
    // The support argument is resolved by type from the contextProviderSupportService bean
    // declared in ProjectdocComponentImports.
    return new PartitionContextProvider(support);
  }
}
