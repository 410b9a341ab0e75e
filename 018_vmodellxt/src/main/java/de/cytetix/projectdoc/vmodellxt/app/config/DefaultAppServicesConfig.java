/*
 * Root Spring configuration that combines the Confluence and ProjectDoc service imports and builds
 * the partition blueprint context provider from them.
 */
package de.cytetix.projectdoc.vmodellxt.app.config;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.vmodellxt.subspace.PartitionContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(
    { ConfluenceComponentImports.class, ProjectdocComponentImports.class})
public class DefaultAppServicesConfig
{
  @Bean
  public PartitionContextProvider partitionContextProvider(
      ContextProviderSupportService support)
  {
    // Spring fills the support parameter with the ContextProviderSupportService bean that
    // ProjectdocComponentImports imports.
    return new PartitionContextProvider(support);
  }

}
