/*
 * Smaller alternative to AppServicesConfig: it imports only the platform and projectdoc services
 * and defines just the partition context provider, leaving out the page manager imports and the
 * release note provider.
 */
package de.cytetix.projectdoc.prjmgmt.app.config;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.prjmgmt.subspace.PartitionContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(
{ ConfluenceComponentImports.class, ProjectdocComponentImports.class })
public class DefaultAppServicesConfig
{
  @Bean
  public PartitionContextProvider partitionContextProvider(
      final ContextProviderSupportService support)
  {
    return new PartitionContextProvider(support);
  }
}
