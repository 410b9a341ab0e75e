/*
 * Root Spring configuration that pulls in both import configurations and builds the partition
 * context provider from the imported support service.
 */
package de.cytetix.projectdoc.services.app.config;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.services.subspace.PartitionContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ConfluenceComponentImports.class, ProjectdocComponentImports.class})
public class DefaultAppServicesConfig
{
  // Spring fills the parameter from the bean declared in ProjectdocComponentImports, so that class
  // must stay in the @Import list or startup fails for lack of a bean.
  @Bean
  public PartitionContextProvider partitionContextProvider(ContextProviderSupportService support)
  {
    return new PartitionContextProvider(support);
  }
}
