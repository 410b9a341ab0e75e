/*
 * Makes six Confluence host services available as Spring beans in the plugin's own context, so
 * plugin beans can declare them as constructor parameters. Each bean method asks OsgiServices to
 * import the service registered under the given interface. The methods share no state and don't
 * depend on each other, so their order is irrelevant. DefaultAppServicesConfig pulls this class in
 * through @Import.
 */
package de.cytetix.projectdoc.teamwork.app.config;

import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Imports services provided by the Confluence host environment into the
 * context of the plugin.
 */
@Configuration
public class ConfluenceComponentImports
{
  // ********************************* Fields *********************************

  // ****************************** Initializers ******************************

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  @Bean
  public ApplicationProperties applicationProperties()
  {
    // Spring matches injection points on the declared return type, so the return type must stay
    // the same interface as the class passed to importOsgiService.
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
    // The context providers in this plugin pass an object of this type to the
    // AbstractBlueprintContextProvider superclass constructor.
    return OsgiServices.importOsgiService(TemplateRendererHelper.class);
  }

  @Bean
  public TemplateRenderer templateRenderer()
  {
    return OsgiServices.importOsgiService(TemplateRenderer.class);
  }

}
