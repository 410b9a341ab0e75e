package de.cytetix.projectdoc.swdev.app.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Aggregates the component imports and the service and servlet configurations
 * of the app.
 */
@Configuration
@Import(
{
    // Pulls in all imports and bean configurations of the app, so one entry point wires the whole
    // context.
    ConfluenceComponentImports.class, ProjectdocComponentImports.class,
    AppConfluenceComponentImports.class, ServicesConfig.class,
    ServletsConfig.class
})
public class AppServicesConfig
{
  // just a marker. no code.
}
