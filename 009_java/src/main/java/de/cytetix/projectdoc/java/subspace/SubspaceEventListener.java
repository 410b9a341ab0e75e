/*
 * Listens for pages created from blueprints and, through the shared page-creating base listener,
 * adds further documentation pages under a Java library subspace home page. The subclass supplies
 * the module key, the blueprint key and its prebuilt complete key, and decides where each new page
 * goes: type home templates go below the localized type home page when that page exists in the
 * same space, and everything else goes directly below the subspace home page.
 */
package de.cytetix.projectdoc.java.subspace;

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

/**
 * Creates additional documentation pages based on the home pages to a library
 * section.
 */
public class SubspaceEventListener extends AbstractCreatePagesEventListener
{
  private static final String MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-java:projectdoc-subspace-java-library-blueprint";

  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-java:projectdoc-subspace-java-library-doctypehome-blueprint";

  /**
   * Built once from BLUEPRINT_KEY at class load, so every call to getModuleCompleteKey returns the
   * same instance.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

  public SubspaceEventListener(final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    super(pageManager, contentBlueprintManager, contentBlueprintService,
        localeManager, i18nBeanFactory, contentMarkerSupport);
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

  @EventListener
  @Override
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    super.onBlueprintCreateEvent(event);
  }

  @Override
  protected Page calcParentPage(final I18NBean i18n,
      final Page subspaceHomepage, final String shortTemplateKey)
  {
    // Type home pages go below the type homepage, if it exists.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The parent is found by its localized title in the subspace home page's space, so a type
      // home page with any other title falls back to the subspace home page. For example,
      // "topic-type-home-template" yields the type home page if one is found, while a key not in
      // the set returns subspaceHomepage without any lookup.
      final String typeHomepageTitle =
          i18n.getText("projectdoc.doctype.type-home-template.name");
      final Page parentPage =
          getPageManager().getPage(subspaceHomepage.getSpaceKey(),
              typeHomepageTitle);
      if (parentPage != null)
      {
        return parentPage;
      }
    }

    return subspaceHomepage;
  }

  /**
   * Short keys of the four type home templates; the static block below fills the set once, and
   * calcParentPage only reads it.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS = new HashSet<>();
  static
  {
    TYPE_TEMPLATE_SHORT_KEYS.add("experience-level-home-template");
    TYPE_TEMPLATE_SHORT_KEYS.add("module-type-home-template");
    TYPE_TEMPLATE_SHORT_KEYS.add("resource-type-home-template");
    TYPE_TEMPLATE_SHORT_KEYS.add("topic-type-home-template");
  }
}
