/*
 * Spring configuration that exposes services from the projectdoc core as beans for this plugin.
 * Each method uses the same OSGi lookup by interface and returns the result unchanged, so the
 * group headings only sort the beans and imply no order. Among these beans are the three support
 * services that the context providers in this plugin take in their constructors: the document one
 * for the Ext providers, the plain one for the partition provider, and the partition one for the
 * subspace provider.
 */
package de.cytetix.projectdoc.services.app.config;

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

@Configuration
public class ProjectdocComponentImports
{
  // ==
  // == Basic Services
  // ==

  @Bean
  public ProjectdocDocumentService projectdocDocumentService()
  {
    // Resolved by interface type; if no service of that type is registered, the failure shows up
    // when Spring creates this bean.
    ProjectdocDocumentService projectdocDocumentService =
        OsgiServices.importOsgiService(ProjectdocDocumentService.class);
    return projectdocDocumentService;
  }

  @Bean
  public ProjectdocUser projectdocUser()
  {
    ProjectdocUser projectdocUser = OsgiServices.importOsgiService(ProjectdocUser.class);
    return projectdocUser;
  }

  // ==
  // == PSP Services
  // ==

  @Bean
  public I18nService i18nService()
  {
    I18nService i18nService = OsgiServices.importOsgiService(I18nService.class);
    return i18nService;
  }

  @Bean
  public SpaceAdminCenter spaceAdminCenter()
  {
    SpaceAdminCenter spaceAdminCenter =
        OsgiServices.importOsgiService(SpaceAdminCenter.class);
    return spaceAdminCenter;
  }

  @Bean
  public ProjectdocMarkerSupport projectdocMarkerSupport()
  {
    ProjectdocMarkerSupport projectdocMarkerSupport =
        OsgiServices.importOsgiService(ProjectdocMarkerSupport.class);
    return projectdocMarkerSupport;
  }

  /**
   * Consumed by DefaultAppServicesConfig, which passes it into the PartitionContextProvider
   * constructor.
   */
  @Bean
  public ContextProviderSupportService contextProviderSupportService()
  {
    ContextProviderSupportService contextProviderSupportService =
        OsgiServices.importOsgiService(ContextProviderSupportService.class);
    return contextProviderSupportService;
  }

  /**
   * This is the type the SubspaceContextProvider constructor takes; it is a different interface
   * from the one above, despite the similar name.
   */
  @Bean
  public PartitionContextProviderSupportService partitionContextProviderSupportService()
  {
    PartitionContextProviderSupportService partitionContextProviderSupportService =
        OsgiServices
            .importOsgiService(PartitionContextProviderSupportService.class);
    return partitionContextProviderSupportService;
  }

  /**
   * This is the type both ProjectDocContextProviderExt and its abstract variant take, and they use
   * it for their renderer helper and for their context updates.
   */
  @Bean
  public DocumentContextProviderSupportService documentContextProviderSupportService()
  {
    DocumentContextProviderSupportService documentContextProviderSupportService =
        OsgiServices.importOsgiService(DocumentContextProviderSupportService.class);
    return documentContextProviderSupportService;
  }

  // ==
  // == Macro Services
  // ==

  @Bean
  public CoreMacroServices coreMacroServices()
  {
    CoreMacroServices coreServices = OsgiServices.importOsgiService(CoreMacroServices.class);
    return coreServices;
  }

}
