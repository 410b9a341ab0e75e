/*
 * Imports nine projectdoc services from the OSGi registry as Spring beans, so the context
 * providers and configuration classes in this module can receive them by type. The three support
 * services are the types the providers here take in their constructors: the plain one for the
 * partition provider, the document one for the Ext providers and the partition one for the
 * subspace provider.
 */
package de.cytetix.projectdoc.prjmgmt.app.config;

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
    return OsgiServices
        .importOsgiService(ProjectdocDocumentService.class);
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
    return OsgiServices
        .importOsgiService(SpaceAdminCenter.class);
  }

  @Bean
  public ProjectdocMarkerSupport projectdocMarkerSupport()
  {
    return OsgiServices
        .importOsgiService(ProjectdocMarkerSupport.class);
  }

  /**
   * Passed by type to PartitionContextProvider in both AppServicesConfig and
   * DefaultAppServicesConfig.
   */
  @Bean
  public ContextProviderSupportService contextProviderSupportService()
  {
    return OsgiServices
        .importOsgiService(ContextProviderSupportService.class);
  }

  /**
   * The type the SubspaceContextProvider constructor takes; that provider also reads its template
   * renderer helper from it.
   */
  @Bean
  public PartitionContextProviderSupportService partitionContextProviderSupportService()
  {
    return OsgiServices
        .importOsgiService(PartitionContextProviderSupportService.class);
  }

  /**
   * The type both Ext providers take; they read their template renderer helper from it and forward
   * each context update to it.
   */
  @Bean
  public DocumentContextProviderSupportService documentContextProviderSupportService()
  {
    return OsgiServices
        .importOsgiService(DocumentContextProviderSupportService.class);
  }

  @Bean
  public CoreMacroServices coreMacroServices()
  {
    return OsgiServices
        .importOsgiService(CoreMacroServices.class);
  }
}
