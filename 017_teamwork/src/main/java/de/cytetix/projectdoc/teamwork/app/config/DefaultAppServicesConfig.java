/*
 * Root Spring configuration of the plugin: it pulls in both import configurations so their host
 * services become injectable, and declares the partition context provider built from one of them.
 */
package de.cytetix.projectdoc.teamwork.app.config;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.teamwork.subspace.PartitionContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configures components for the plugin.
 */
@Configuration
@Import({ConfluenceComponentImports.class, ProjectdocComponentImports.class})
public class DefaultAppServicesConfig
{
  // ********************************* Fields *********************************

  // ****************************** Constructors ******************************

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  @Bean
  public PartitionContextProvider partitionContextProvider(
      final ContextProviderSupportService support)
  {
    // Spring fills the support parameter with the ContextProviderSupportService bean from
    // ProjectdocComponentImports; without that @Import no bean would match and the context could
    // not start.
    return new PartitionContextProvider(support);
  }
}
