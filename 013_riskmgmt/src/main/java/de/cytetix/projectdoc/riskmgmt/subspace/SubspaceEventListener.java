/*
 * Handles blueprint page-creation events for the risk management subspace and decides the parent
 * of each created page. The overridden key getters give the inherited listener the module key, the
 * doctype-home blueprint key and its parsed form. Pages created from a fixed set of type-home
 * templates go under the space's type homepage, found by its localized title. All other pages, and
 * those whose type homepage is absent, go under the subspace homepage.
 */
package de.cytetix.projectdoc.riskmgmt.subspace;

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

@SuppressWarnings("PMD.FieldNamingConventions")
public class SubspaceEventListener
    extends AbstractCreatePagesEventListener
{
  /**
   * Plugin key and module key joined by a colon, returned by getModuleKey.
   */
  private static final String MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-riskmgmt:de.cytetix.projectdoc.riskmgmt.subspace-riskmgmt-main-blueprint";

  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-riskmgmt:de.cytetix.projectdoc.riskmgmt.subspace-riskmgmt-main-doctypehome-blueprint";

  /**
   * Parsed once at class load from BLUEPRINT_KEY rather than MODULE_KEY, so getModuleCompleteKey
   * names the doctype-home blueprint.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

  /**
   * Template short keys whose pages are placed under the type homepage; filled once in the static
   * block and only read afterwards.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;

  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");

    // Entries must equal the incoming short keys character for character, because membership is an
    // exact string match.
    set.add("risk-acion-status-home-template");
    set.add("risk-action-type-home-template");
    set.add("risk-assumption-type-home-template");
    set.add("risk-opportunity-type-home-template");
    set.add("risk-phase-home-template");
    set.add("risk-probability-home-template");
    set.add("risk-problem-type-home-template");
    set.add("risk-severity-home-template");
    set.add("risk-status-home-template");
    set.add("risk-target-type-home-template");
    set.add("risk-type-home-template");

    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  public SubspaceEventListener(final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager, final I18NBeanFactory i18nBeanFactory,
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

  @Override
  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    super.onBlueprintCreateEvent(event);
  }

  @Override
  protected Page calcParentPage(final I18NBean i18n,
      final Page subspaceHomepage, final String shortTemplateKey)
  {
    // A key outside the set skips the lookup and falls through to the subspace homepage.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The title comes from the given I18NBean, so it matches the type homepage only when that
      // page carries the title in this bean's language.
      final String typeHomepageTitle =
          i18n.getText("projectdoc.doctype.type-home-template.name");

      // The search is limited to the subspace homepage's own space.
      final Page parentPage = getPageManager().getPage(
          subspaceHomepage.getSpaceKey(), typeHomepageTitle);
      // Example: risk-type-home-template with an existing type homepage returns that page, while
      // the same key with no such page falls back to subspaceHomepage instead of returning null.
      if (parentPage != null)
      {
        return parentPage;
      }
    }
    return subspaceHomepage;
  }
}
