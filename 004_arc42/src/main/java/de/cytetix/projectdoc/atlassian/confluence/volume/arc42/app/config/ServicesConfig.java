/*
 * Spring configuration that creates the two blueprint event listeners as beans. Each bean method
 * takes the same seven Confluence and projectdoc services as parameters, which Spring injects from
 * the context, and passes them unchanged to the matching listener constructor.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.app.config;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.SwadDocumentEventListener;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.subspace.SubspaceEventListener;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring resolves each bean-method parameter by type from the context, which here includes the
 * beans declared by the two imported configurations.
 */
@Configuration
@Import({ConfluenceComponentImports.class, ProjectdocComponentImports.class})
public class ServicesConfig
{
  // The bean name is taken from the method name, here "swadDocumentEventListener".
  @Bean
  public SwadDocumentEventListener swadDocumentEventListener(
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    return new SwadDocumentEventListener(spaceManager, pageManager,
        contentBlueprintManager, contentBlueprintService, localeManager,
        i18nBeanFactory, contentMarkerSupport);
  }

  // The method name starts with a capital letter, so the bean is registered as
  // "SubspaceEventListener"; renaming the method changes that bean name.
  @Bean
  public SubspaceEventListener SubspaceEventListener(
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    // Spring beans are singletons by default, so both listeners receive the same service
    // instances.
    return new SubspaceEventListener(spaceManager, pageManager,
        contentBlueprintManager, contentBlueprintService, localeManager,
        i18nBeanFactory, contentMarkerSupport);
  }
}
