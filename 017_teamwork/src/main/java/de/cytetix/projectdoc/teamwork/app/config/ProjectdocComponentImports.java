/*
 * Publishes nine services of the ProjectDoc host bundle as beans in this plugin's Spring context.
 * Each method imports the OSGi service registered under its interface, so no instance is
 * constructed here. The methods share no state and can be listed in any order. Adding a service
 * means adding one more method of the same shape, whose return type is the imported interface.
 */
package de.cytetix.projectdoc.teamwork.app.config;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.PartitionContextProviderSupportService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Imports services provided by the ProjectDoc host bundle into the context of
 * the plugin.
 */
@Configuration
public class ProjectdocComponentImports
{
  // ********************************* Fields *********************************

  // ****************************** Initializers ******************************

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  @Bean
  public ProjectdocDocumentService projectdocDocumentService()
  {
    return OsgiServices.importOsgiService(ProjectdocDocumentService.class);
  }

  @Bean
  public ProjectdocUser projectdocUser()
  {
    return OsgiServices.importOsgiService(ProjectdocUser.class);
  }

  @Bean
  public I18nService i18nService()
  {
    return OsgiServices.importOsgiService(I18nService.class);
  }

  @Bean
  public SpaceAdminCenter spaceAdminCenter()
  {
    return OsgiServices.importOsgiService(SpaceAdminCenter.class);
  }

  @Bean
  public ProjectdocMarkerSupport projectdocMarkerSupport()
  {
    return OsgiServices.importOsgiService(ProjectdocMarkerSupport.class);
  }

  @Bean
  public ContextProviderSupportService contextProviderSupportService()
  {
    // Used by DefaultAppServicesConfig, which passes it into the PartitionContextProvider
    // constructor.
    return OsgiServices.importOsgiService(ContextProviderSupportService.class);
  }

  @Bean
  public PartitionContextProviderSupportService partitionContextProviderSupportService()
  {
    // Type expected by the SubspaceContextProvider constructor, which also takes its template
    // renderer helper from it.
    return OsgiServices
        .importOsgiService(PartitionContextProviderSupportService.class);
  }

  @Bean
  public DocumentContextProviderSupportService documentContextProviderSupportService()
  {
    // Type expected by both ProjectDocContextProviderExt classes, which take their renderer helper
    // from it and delegate context updates to it.
    return OsgiServices
        .importOsgiService(DocumentContextProviderSupportService.class);
  }

  @Bean
  public CoreMacroServices coreMacroServices()
  {
    return OsgiServices.importOsgiService(CoreMacroServices.class);
  }
}
