package de.cytetix.projectdoc.prjmgmt.app.config;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Supplies PageManager for ProjectdocReleaseNoteContextProvider; SpaceAdminCenter and
 * ProjectdocUser come from ProjectdocComponentImports. Only AppServicesConfig imports this class,
 * and it is the only one here declaring PageManager.
 */
@Configuration
public class AppConfluenceComponentImports
{
  @Bean
  public PageManager pageManager()
  {
    return (PageManager) OsgiServices
        .importOsgiService(PageManager.class);
  }
}
