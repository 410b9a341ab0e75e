/*
 * Builds the install servlet bean from a user manager, a login URI provider and a template
 * renderer, which Spring resolves from the two imported component configurations.
 */
package de.cytetix.projectdoc.swdev.app.config;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.cytetix.projectdoc.swdev.admin.install.InstallServlet;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configures the servlets of the plugin.
 */
@Configuration
@Import(
{
    ConfluenceComponentImports.class, AppConfluenceComponentImports.class
})
public class ServletsConfig
{
  // The bean name is installServlet, taken from the method name.
  @Bean
  public InstallServlet installServlet(UserManager userManager,
      LoginUriProvider loginUriProvider, TemplateRenderer renderer)
  {
    return new InstallServlet(userManager, loginUriProvider, renderer);
  }
}
