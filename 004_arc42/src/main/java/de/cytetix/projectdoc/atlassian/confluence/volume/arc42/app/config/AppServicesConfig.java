package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.app.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring configuration that combines the configurations of this plug-in.
 */
@Configuration
@Import(
    { ConfluenceComponentImports.class, ProjectdocComponentImports.class,
        ProvidersConfig.class, ServletsConfig.class })
public class AppServicesConfig
{
  // implicit dependency injection
}
