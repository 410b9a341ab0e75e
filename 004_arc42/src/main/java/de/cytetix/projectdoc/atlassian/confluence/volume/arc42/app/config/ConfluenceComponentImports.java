/*
 * Makes Confluence and SAL host services available as Spring beans in the plug-in's own context,
 * so that components such as the subspace listener and the install servlet can receive them
 * through their constructors. Each bean method asks importOsgiService for the service the host
 * publishes under that interface and returns it. No implementation is created here. Each bean is
 * named after its method.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.app.config;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration to import the Confluence and SAL services the listeners and the install servlet
 * of this plug-in are built with.
 */
@Configuration
public class ConfluenceComponentImports
{
  /**
   * SpaceManager, PageManager and the two blueprint services below match the first four
   * constructor parameters of SubspaceEventListener.
   */
  @Bean
  public SpaceManager spaceManager()
  {
    return importOsgiService(SpaceManager.class);
  }

  @Bean
  public PageManager pageManager()
  {
    return importOsgiService(PageManager.class);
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

  /**
   * LocaleManager and I18NBeanFactory are the next two parameters that SubspaceEventListener
   * takes.
   */
  @Bean
  public LocaleManager localeManager()
  {
    return importOsgiService(LocaleManager.class);
  }

  @Bean
  public I18NBeanFactory i18nBeanFactory()
  {
    return importOsgiService(I18NBeanFactory.class);
  }

  /**
   * UserManager, LoginUriProvider and TemplateRenderer are the three services InstallServlet
   * takes, in that order.
   */
  @Bean
  public UserManager userManager()
  {
    return importOsgiService(UserManager.class);
  }

  @Bean
  public LoginUriProvider loginUriProvider()
  {
    return importOsgiService(LoginUriProvider.class);
  }

  @Bean
  public TemplateRenderer templateRenderer()
  {
    return importOsgiService(TemplateRenderer.class);
  }
}
