/*
 * Spring configuration that registers ProjectDoc core services, taken from the OSGi service
 * registry, as beans in this plugin's context. Each bean method imports one service by its
 * interface type. Beans in this app can then declare these types as parameters and have Spring
 * inject them, as the partition provider built in DefaultAppServicesConfig does.
 */
package de.cytetix.projectdoc.vmodellxt.app.config;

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
 * Components of ProjectDoc imported as OSGi services.
 */
@Configuration
public class ProjectdocComponentImports
{
  // **************************** Instance methods *****************************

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
    // DefaultAppServicesConfig's partitionContextProvider bean takes this type as its only
    // parameter, so this import is what Spring injects there.
    return OsgiServices.importOsgiService(ContextProviderSupportService.class);
  }

  @Bean
  public PartitionContextProviderSupportService partitionContextProviderSupportService()
  {
    // This is the type SubspaceContextProvider requires in its constructor.
    return OsgiServices.importOsgiService(PartitionContextProviderSupportService.class);
  }

  @Bean
  public DocumentContextProviderSupportService documentContextProviderSupportService()
  {
    // This is the type both ProjectDocContextProviderExt and AbstractProjectDocContextProviderExt
    // take in their constructors.
    return OsgiServices.importOsgiService(DocumentContextProviderSupportService.class);
  }

  @Bean
  public CoreMacroServices coreMacroServices()
  {
    return OsgiServices.importOsgiService(CoreMacroServices.class);
  }

}
