package de.cytetix.projectdoc.extension.maven.projects.metadata.plugin;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;

/**
 * Builds pages for Maven plugins.
 */
public interface MavenPluginReportBuilderPages
{
  // ********************************* Constants *********************************

  /**
   * The key to store the plugin documentation homepage as a new page or
   * suggestion for an existing page.
   */
  String PLUGIN_DOC_HOMEPAGE_KEY =
      "de.cytetix.projectdoc.homepage.pluginDocumentation";

  /**
   * Provides the component template key.
   */
  String COMPONENT_TEMPLATE_KEY = "component-template";

  /**
   * Provides the property template key.
   */
  String PROPERTY_TEMPLATE_KEY = "property-template";

  /**
   * The key to store the plugin documentation homepage title if no page exists.
   */
  String PLUGIN_DOC_HOMEPAGE_TITLE_KEY =
      "de.cytetix.projectdoc.homepage.pluginDocumentation.desiredTitle";

  /**
   * The key to store the plugin documentation homepage space key if no page
   * exists.
   */
  String PLUGIN_DOC_HOMEPAGE_SPACE_KEY =
      "de.cytetix.projectdoc.homepage.pluginDocumentation.desiredSpace";

  // ********************************* Methods ***********************************

  void createPages(final ProjectDocContext context);
}
