/*
 * Spring configuration that makes six host services available as beans so other configuration
 * classes and providers in this plugin can have them injected. Each method looks up one interface
 * in the OSGi service registry and returns the result unchanged. No state is kept here, and the
 * methods do not depend on one another.
 */
package de.cytetix.projectdoc.services.app.config;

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
    // The lookup goes by interface type only, so whichever implementation the host registers under
    // that type is the one used.
    ApplicationProperties applicationProperties =
        OsgiServices.importOsgiService(ApplicationProperties.class);
    return applicationProperties;
  }

  @Bean
  public I18nResolver i18nResolver()
  {
    I18nResolver i18nResolver = OsgiServices.importOsgiService(I18nResolver.class);
    return i18nResolver;
  }

  @Bean
  public ContentBlueprintManager contentBlueprintManager()
  {
    ContentBlueprintManager contentBlueprintManager =
        OsgiServices.importOsgiService(ContentBlueprintManager.class);
    return contentBlueprintManager;
  }

  @Bean
  public ContentBlueprintService contentBlueprintService()
  {
    ContentBlueprintService contentBlueprintService =
        OsgiServices.importOsgiService(ContentBlueprintService.class);
    return contentBlueprintService;
  }

  /**
   * Same lookup pattern as above; the providers in this plugin get their renderer helper through
   * the support services instead of this bean.
   */
  @Bean
  public TemplateRendererHelper templateRendererHelper()
  {
    TemplateRendererHelper templateRendererHelper =
        OsgiServices.importOsgiService(TemplateRendererHelper.class);
    return templateRendererHelper;
  }

  @Bean
  public TemplateRenderer templateRenderer()
  {
    TemplateRenderer templateRenderer =
        OsgiServices.importOsgiService(TemplateRenderer.class);
    return templateRenderer;
  }
}
