/*
 * Listens for blueprint page creation, lets the inherited page-creation logic run and supplies the
 * keys that identify the OKR subspace blueprint. It also decides where each created page goes. If
 * the page's short template key names one of the type home templates, the page goes under the type
 * home page of the subspace's space, provided that page exists. Every other page goes directly
 * under the subspace home page.
 */
package de.cytetix.projectdoc.okrs.subspace;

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
  private static final String MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-okrs:de.cytetix.projectdoc.okrs.subspace-okrs-main-blueprint";

  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-okrs:de.cytetix.projectdoc.okrs.subspace-okrs-main-doctypehome-blueprint";

  /**
   * Parsed once from the blueprint key, not the module key, and returned by getModuleCompleteKey.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

  /**
   * Fixed set of ten short template keys whose pages belong under the type home page; it is filled
   * once in the static block and only read afterwards.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;

  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");

    set.add("key-result-type-home-template");
    set.add("objective-type-home-template");
    set.add("okr-check-in-type-home-template");
    set.add("okr-priority-home-template");
    set.add("okr-wrap-up-type-home-template");
    set.add("strategic-theme-type-home-template");

    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  public SubspaceEventListener(final PageManager pageManager,
                               final ContentBlueprintManager contentBlueprintManager,
                               final ContentBlueprintService contentBlueprintService,
                               final LocaleManager localeManager,
                               final I18NBeanFactory i18nBeanFactory,
                               final ProjectdocMarkerSupport contentMarkerSupport)
  {
    super(pageManager, contentBlueprintManager, contentBlueprintService, localeManager,
          i18nBeanFactory, contentMarkerSupport);
  }

  @Override
  protected String getModuleKey()
  {
    return MODULE_KEY;
  }

  @Override
  protected String getBlueprintKey()
  {
    return BLUEPRINT_KEY;
  }

  @Override
  protected ModuleCompleteKey getModuleCompleteKey()
  {
    return MODULE_COMPLETE_KEY;
  }

  @Override
  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    super.onBlueprintCreateEvent(event);
  }

  @Override
  protected Page calcParentPage(final I18NBean i18n,
                                final Page subspaceHomepage,
                                final String shortTemplateKey)
  {
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The type home page is found by title in the subspace home page's space, so the lookup
      // works only if the page title matches this localized text exactly.
      final String typeHomepageTitle =
          i18n.getText("projectdoc.doctype.type-home-template.name");
      final Page parentPage =
          getPageManager().getPage(subspaceHomepage.getSpaceKey(), typeHomepageTitle);
      if (parentPage != null)
      {
        return parentPage;
      }
    }

    // Fallback for keys outside the set and for a missing type home page; for example,
    // objective-type-home-template with no such page lands under the subspace home page.
    return subspaceHomepage;
  }
}
