/*
 * Publishes services of the projectdoc platform as Spring beans, so that this plug-in's own
 * configurations can inject them by type. Each bean method calls importOsgiService with an
 * interface. That yields a reference to the service another bundle has registered under that
 * interface in the OSGi registry, not an object built here. ProvidersConfig imports this class,
 * and its ContextProviderSupportService bean is the one passed to every provider constructor
 * there.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.app.config;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpaceContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpacePageContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration to import projectdoc components as OSGi services.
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
   * This single support-service bean is what the provider bean methods in ProvidersConfig ask for
   * by type; changing its type or removing it stops those providers from being created.
   */
  @Bean
  public ContextProviderSupportService contextProviderSupportService()
  {
    return importOsgiService(ContextProviderSupportService.class);
  }

  @Bean
  public XhtmlContentHandler xhtmlContentHandler()
  {
    return importOsgiService(XhtmlContentHandler.class);
  }

  /**
   * The platform's own space and space-page providers are imported as well, so they can be
   * injected next to the providers this plug-in builds itself.
   */
  @Bean
  public ProjectDocSpaceContextProvider projectDocSpaceContextProvider()
  {
    return importOsgiService(ProjectDocSpaceContextProvider.class);
  }

  @Bean
  public ProjectDocSpacePageContextProvider projectDocSpacePageContextProvider()
  {
    return importOsgiService(ProjectDocSpacePageContextProvider.class);
  }
}
