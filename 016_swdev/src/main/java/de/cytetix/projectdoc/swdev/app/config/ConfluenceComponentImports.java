/*
 * Publishes Confluence and SAL host services as Spring beans by importing each one through
 * importOsgiService, so other configurations can receive them as method or constructor arguments.
 * Each bean method stands alone and is named after its service type, and the methods share no
 * state.
 */
package de.cytetix.projectdoc.swdev.app.config;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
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
    return importOsgiService(ApplicationProperties.class);
  }

  @Bean
  public I18nResolver i18nResolver()
  {
    return importOsgiService(I18nResolver.class);
  }

  @Bean
  public ContentBlueprintManager contentBlueprintManager()
  {
    return importOsgiService(ContentBlueprintManager.class);
  }

  @Bean
  public ContentBlueprintService contentBlueprintService()
  {
    return importOsgiService(ContentBlueprintService.class);
  }

  @Bean
  public TemplateRendererHelper templateRendererHelper()
  {
    return importOsgiService(TemplateRendererHelper.class);
  }

  @Bean
  public TemplateRenderer templateRenderer()
  {
    // ServletsConfig imports this configuration and asks for a TemplateRenderer when it builds the
    // install servlet.
    return importOsgiService(TemplateRenderer.class);
  }

}
