/*
 * Creates the InstallServlet bean from three Atlassian SAL and template-renderer services that
 * Spring injects by type. Importing ConfluenceComponentImports adds its beans to the context in
 * which this configuration resolves those parameters.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.app.config;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.admin.install.InstallServlet;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration to get references to the components implemented by this
 * plug-in.
 */
@Configuration
@Import({ConfluenceComponentImports.class})
public class ServletsConfig
{
  @Bean
  public InstallServlet installServlet(final UserManager userManager,
      final LoginUriProvider loginUriProvider, final TemplateRenderer renderer)
  {
    return new InstallServlet(userManager, loginUriProvider, renderer);
  }
}
