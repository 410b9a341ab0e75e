/*
 * Imports six platform services from the OSGi registry and exposes each as a Spring bean:
 * application properties, the i18n resolver, the content blueprint manager and service, the
 * template renderer helper and the template renderer. Each bean method only looks up a service of
 * the declared interface; nothing is built or configured here.
 */
package de.cytetix.projectdoc.prjmgmt.app.config;

import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConfluenceComponentImports
{
  /**
   * Bean names default to the method names, so renaming a method changes the name other
   * definitions may refer to.
   */
  @Bean
  public ApplicationProperties applicationProperties()
  {
    return OsgiServices
        .importOsgiService(ApplicationProperties.class);
  }

  @Bean
  public I18nResolver i18nResolver()
  {
    return OsgiServices.importOsgiService(I18nResolver.class);
  }

  @Bean
  public ContentBlueprintManager contentBlueprintManager()
  {
    return OsgiServices
        .importOsgiService(ContentBlueprintManager.class);
  }

  @Bean
  public ContentBlueprintService contentBlueprintService()
  {
    return OsgiServices
        .importOsgiService(ContentBlueprintService.class);
  }

  @Bean
  public TemplateRendererHelper templateRendererHelper()
  {
    return OsgiServices
        .importOsgiService(TemplateRendererHelper.class);
  }

  @Bean
  public TemplateRenderer templateRenderer()
  {
    return OsgiServices
        .importOsgiService(TemplateRenderer.class);
  }
}
