/*
 * Handles blueprint page creation events for the subspace Maven library blueprint by passing them
 * to the shared page-creating listener base, and gives that base this blueprint's keys.
 * calcParentPage places experience level, module, resource and topic type home templates under the
 * localized type homepage in the same space. All other templates go under the subspace homepage.
 */
package de.cytetix.projectdoc.maven.subspace;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.ModuleCompleteKey;

import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractCreatePagesEventListener;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;

import java.util.HashSet;
import java.util.Set;

public class SubspaceEventListener extends AbstractCreatePagesEventListener
{
  /**
   * Returned by getModuleKey; differs from BLUEPRINT_KEY only in the module name after the colon.
   */
  private static final String MODULE_KEY = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-maven:projectdoc-subspace-maven-library-blueprint";

  public static final String BLUEPRINT_KEY = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-maven:projectdoc-subspace-maven-library-doctypehome-blueprint";
  /**
   * Built from BLUEPRINT_KEY, not MODULE_KEY, so getModuleCompleteKey names the doctype home
   * blueprint.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY = new ModuleCompleteKey(
      BLUEPRINT_KEY);

  /**
   * Filled once in the static block and only read afterwards; lookups are exact and
   * case-sensitive.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;
  static
  {
    final Set<String> set = new HashSet<String>();

    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");

    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  /**
   * Creates a new listener instance.
   * 
   * @param pageManager
   *          A service that allows to access the Confluence contents.
   * @param contentBlueprintManager
   *          A service to access Confluence blueprints.
   * @param contentBlueprintService
   *          A service to access Confluence blueprints.
   * @param localeManager
   *          Provides access to Confluence locales.
   * @param i18nBeanFactory
   *          A factory for i18n message resolution.
   * @param contentMarkerSupport
   *          Support for projectdoc content markers.
   */
  public SubspaceEventListener(final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager, final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    super(pageManager, contentBlueprintManager, contentBlueprintService,
        localeManager, i18nBeanFactory, contentMarkerSupport);
  }

  protected String getModuleKey()
  {
    return MODULE_KEY;
  }

  protected String getBlueprintKey()
  {
    return BLUEPRINT_KEY;
  }

  protected ModuleCompleteKey getModuleCompleteKey()
  {
    return MODULE_COMPLETE_KEY;
  }

  @Override
  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    // Only delegates; the @EventListener annotation on this override marks it for the Atlassian
    // event system.
    super.onBlueprintCreateEvent(event);
  }

  protected Page calcParentPage(final I18NBean i18n,
      final Page subspaceHomepage, final String shortTemplateKey)
  {
    // Type templates are placed below the type homepage, if it exists.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The title comes from the given i18n bean, so the lookup expects the type homepage name in
      // that bean's language.
      final String typeHomepageTitle = i18n
          .getText("projectdoc.doctype.type-home-template.name");
      final Page parentPage = getPageManager().getPage(
          subspaceHomepage.getSpaceKey(), typeHomepageTitle);
      if (parentPage != null)
      {
        return parentPage;
      }
    }

    // Reached by every other key and by type templates without a type homepage, e.g.
    // "topic-type-home-template" when that page is missing.
    return subspaceHomepage;
  }
}
