/*
 * Spring configuration that exposes Confluence and Atlassian platform services as beans by
 * importing each one from the OSGi service registry instead of constructing it.
 * DefaultAppServicesConfig pulls this class in with @Import, so bean methods there and in other
 * configuration classes can receive these services as parameters and have Spring supply them.
 */
package de.cytetix.projectdoc.vmodellxt.app.config;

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
 * Confluence components imported as OSGi services.
 */
@Configuration
public class ConfluenceComponentImports
{
  // **************************** Instance methods *****************************

  @Bean
  public ApplicationProperties applicationProperties()
  {
    // Each bean is looked up by the interface named in the class literal. Changing the literal
    // without changing the return type would register a bean of a different service than the
    // method declares.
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
    return OsgiServices.importOsgiService(TemplateRendererHelper.class);
  }

  @Bean
  public TemplateRenderer templateRenderer()
  {
    return OsgiServices.importOsgiService(TemplateRenderer.class);
  }

}
