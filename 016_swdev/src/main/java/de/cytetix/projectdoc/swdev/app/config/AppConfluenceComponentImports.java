package de.cytetix.projectdoc.swdev.app.config;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Imports the SAL services the install servlet of the app checks the user with.
 */
@Configuration
public class AppConfluenceComponentImports
{
  /**
   * Makes the host's OSGi service injectable as a Spring bean for the install servlet.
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
}
