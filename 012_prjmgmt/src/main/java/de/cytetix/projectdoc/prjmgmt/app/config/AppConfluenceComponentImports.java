/*
 * Imports three services from the OSGi registry as Spring beans, so this module's own beans, such
 * as the release note provider, can receive them as constructor arguments.
 */
package de.cytetix.projectdoc.prjmgmt.app.config;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppConfluenceComponentImports
{
  @Bean
  public PageManager pageManager()
  {
    // Each method only looks the service up by its interface; none creates or configures it.
    return OsgiServices
        .importOsgiService(PageManager.class);
  }

  @Bean
  public SpaceAdminCenter spaceAdminCenter()
  {
    return OsgiServices
        .importOsgiService(SpaceAdminCenter.class);
  }

  @Bean
  public ProjectdocUser projectdocUser()
  {
    return OsgiServices
        .importOsgiService(ProjectdocUser.class);
  }
}
