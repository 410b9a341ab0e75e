/*
 * Spring configuration that imports the projectdoc services this plugin depends on from the OSGi
 * registry and publishes each one as a bean. The plugin only consumes these services and does not
 * construct them. The support services imported here are what the context providers receive.
 * DefaultAppServicesConfig passes ContextProviderSupportService to PartitionContextProvider. The
 * two Ext providers take the document support service, and SubspaceContextProvider takes the
 * partition support service.
 */
package de.cytetix.projectdoc.strategy.app.config;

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
    // Injected into PartitionContextProvider by DefaultAppServicesConfig, where it also supplies
    // the behaviour that provider inherits.
    return OsgiServices.importOsgiService(ContextProviderSupportService.class);
  }

  @Bean
  public PartitionContextProviderSupportService partitionContextProviderSupportService()
  {
    // The type SubspaceContextProvider's constructor takes. That provider reads its renderer
    // helper from it and passes each context update, with a matcher and a name adjuster, to it.
    return OsgiServices.importOsgiService(PartitionContextProviderSupportService.class);
  }

  @Bean
  public DocumentContextProviderSupportService documentContextProviderSupportService()
  {
    // The type taken by the constructors of both Ext providers, which read their renderer helper
    // from it and delegate every context update to it.
    return OsgiServices.importOsgiService(DocumentContextProviderSupportService.class);
  }

  @Bean
  public CoreMacroServices coreMacroServices()
  {
    return OsgiServices.importOsgiService(CoreMacroServices.class);
  }
}
