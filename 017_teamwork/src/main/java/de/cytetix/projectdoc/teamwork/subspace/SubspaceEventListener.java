/*
 * Decides where pages created from the teamwork subspace blueprint are placed, plugging this
 * blueprint's keys into the inherited create-pages listener. Each blueprint page create event is
 * passed straight to the inherited handler, which uses the three key getters and the parent-page
 * hook here. For a fixed set of type-homepage templates, the parent is the page in the subspace's
 * space whose title is the localized type-homepage name. The subspace homepage is used for every
 * other template, or when that titled page is absent.
 */
package de.cytetix.projectdoc.teamwork.subspace;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.spaces.SpaceManager;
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
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-teamwork:de.cytetix.projectdoc.teamwork.subspace-teamwork-main-blueprint";
  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-teamwork:de.cytetix.projectdoc.teamwork.subspace-teamwork-main-doctypehome-blueprint";
  /**
   * Parsed once from BLUEPRINT_KEY, not MODULE_KEY, so getModuleCompleteKey and getBlueprintKey
   * name the same module; the part before the colon is the plugin key.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

  /** Short keys of templates whose pages go below the type homepage. */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;

  /**
   * Runs once at class load, so the set is complete before any event arrives; the set is only read
   * afterwards.
   */
  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");
    set.add("checklist-type-home-template");
    set.add("pattern-domain-home-template");
    set.add("pattern-type-home-template");
    set.add("project-rule-type-home-template");
    set.add("team-process-type-home-template");
    set.add("tool-type-home-template");
    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  public SubspaceEventListener(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    super(spaceManager, pageManager, contentBlueprintManager,
        contentBlueprintService, localeManager, i18nBeanFactory,
        contentMarkerSupport);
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

  /**
   * Registered with the Atlassian event system; every received event is handed unchanged to the
   * inherited handler.
   */
  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    super.internalOnBlueprintCreateEvent(event);
  }

  /**
   * Places type homepages below the type homepage of the subspace's space, if
   * that page exists; otherwise below the subspace homepage.
   */
  @Override
  protected Page calcParentPage(final I18NBean i18n,
      final Page subspaceHomepage, final String shortTemplateKey)
  {
    // Exact string match only: "tool-type-home-template" leads to the title lookup, while
    // "tool-home-template" or a null key (HashSet.contains returns false) goes straight to the
    // subspace homepage.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The title depends on the locale of the given bean, so the page found can differ by
      // language.
      final String typeHomepageTitle =
          i18n.getText("projectdoc.doctype.type-home-template.name");
      final Page parentPage = getPageManager()
          .getPage(subspaceHomepage.getSpaceKey(), typeHomepageTitle);
      // A null result means the space has no page with that title, so placement falls back to the
      // subspace homepage.
      if (parentPage != null)
      {
        return parentPage;
      }
    }
    return subspaceHomepage;
  }
}
