/*
 * Imports the projectdoc core services from OSGi and republishes them as Spring beans, one bean
 * per service type, for the app's other configurations to inject. ServicesConfig and
 * DefaultAppServicesConfig build their context providers on the ContextProviderSupportService
 * bean, and AbstractProjectDocContextProviderExt takes its renderer helper and its context updates
 * from a DocumentContextProviderSupportService. The methods share no state.
 */
package de.cytetix.projectdoc.swdev.app.config;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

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
 * Imports OSGi services that are used to configure Spring beans.
 */
@Configuration
public class ProjectdocComponentImports
{
  @Bean
  public ProjectdocDocumentService projectdocDocumentService()
  {
    return importOsgiService(ProjectdocDocumentService.class);
  }

  @Bean
  public ProjectdocUser projectdocUser()
  {
    return importOsgiService(ProjectdocUser.class);
  }

  @Bean
  public I18nService i18nService()
  {
    return importOsgiService(I18nService.class);
  }

  @Bean
  public SpaceAdminCenter spaceAdminCenter()
  {
    return importOsgiService(SpaceAdminCenter.class);
  }

  @Bean
  public ProjectdocMarkerSupport projectdocMarkerSupport()
  {
    return importOsgiService(ProjectdocMarkerSupport.class);
  }

  /**
   * Every context provider created in ServicesConfig and DefaultAppServicesConfig receives this
   * one service, so a change here reaches the quality, day and partition providers alike.
   */
  @Bean
  public ContextProviderSupportService contextProviderSupportService()
  {
    return importOsgiService(ContextProviderSupportService.class);
  }

  @Bean
  public PartitionContextProviderSupportService partitionContextProviderSupportService()
  {
    return importOsgiService(PartitionContextProviderSupportService.class);
  }

  /**
   * Its getTemplateRendererHelper result is handed to the blueprint provider superclass, so this
   * service has to be resolvable before such a provider is constructed.
   */
  @Bean
  public DocumentContextProviderSupportService documentContextProviderSupportService()
  {
    return importOsgiService(DocumentContextProviderSupportService.class);
  }

  @Bean
  public CoreMacroServices coreMacroServices()
  {
    return importOsgiService(CoreMacroServices.class);
  }
}
