/*
 * Spring Java configuration that publishes host-application services as beans. It looks each one
 * up in the OSGi service registry with OsgiServices.importOsgiService rather than creating it.
 * Other configuration classes in this plugin can then receive these services by type as bean
 * method arguments. Each bean is named after its method.
 */
package de.cytetix.projectdoc.strategy.app.config;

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
  @Bean
  public ApplicationProperties applicationProperties()
  {
    return OsgiServices.importOsgiService(ApplicationProperties.class);
  }

  @Bean
  public I18nResolver i18nResolver()
  {
    return OsgiServices.importOsgiService(I18nResolver.class);
  }

  @Bean
  public ContentBlueprintManager contentBlueprintManager()
  {
    return OsgiServices.importOsgiService(ContentBlueprintManager.class);
  }

  @Bean
  public ContentBlueprintService contentBlueprintService()
  {
    return OsgiServices.importOsgiService(ContentBlueprintService.class);
  }

  @Bean
  public TemplateRendererHelper templateRendererHelper()
  {
    // The context providers in this plugin read their renderer helper from their support services,
    // not from this bean.
    return OsgiServices.importOsgiService(TemplateRendererHelper.class);
  }

  @Bean
  public TemplateRenderer templateRenderer()
  {
    return OsgiServices.importOsgiService(TemplateRenderer.class);
  }
}
