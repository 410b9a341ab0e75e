package de.cytetix.projectdoc.strategy.subspace;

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

/**
 * Creates pages for the subspace doctype.
 */
public class SubspaceEventListener extends AbstractCreatePagesEventListener
{
  // --- members

  private static final String MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-strategy:"
          + "de.cytetix.projectdoc.strategy.subspace-strategy-main-blueprint";

  /**
   * Blueprint for the subspace doctype home.
   */
  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-strategy:"
          + "de.cytetix.projectdoc.strategy.subspace-strategy-main-doctypehome-blueprint";

  /**
   * Built from the doctype-home blueprint key, not from MODULE_KEY.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

  /**
   * Short keys of type-home templates whose pages are placed below the type homepage; see
   * calcParentPage. A template not listed here is placed below the subspace homepage.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;

  static
  {
    // Filled once in the static initializer and only read afterwards.
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");

    set.add("mission-statement-type-home-template");
    set.add("strategy-type-home-template");
    set.add("swot-type-home-template");
    set.add("vision-statement-type-home-template");

    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  // --- construction ---------------------------------------------------------

  /**
   * Default constructor with all injected services / components.
   *
   * @param spaceManager the confluence space manager.
   * @param pageManager the confluence page manager.
   * @param contentBlueprintManager the content blueprint manager to access the
   *          data related to a given blueprint.
   * @param contentBlueprintService the blueprint service.
   * @param localeManager the provider for the default locale.
   * @param i18nBeanFactory the factory to provide locale specific message
   *          resolvers.
   * @param contentMarkerSupport delegate to handle markers on content.
   */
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

  // --- key implementation ---------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getModuleKey()
  {
    return MODULE_KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getBlueprintKey()
  {
    return BLUEPRINT_KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ModuleCompleteKey getModuleCompleteKey()
  {
    return MODULE_COMPLETE_KEY;
  }

  // --- event handling
  // -------------------------------------------------------

  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    // The @EventListener annotation is on this method so that the subclass registers for the
    // event; the actual page creation is left to the superclass.
    super.internalOnBlueprintCreateEvent(event);
  }

  // --- template hooks -------------------------------------------------------

  @Override
  protected Page calcParentPage(final I18NBean i18n,
      final Page subspaceHomepage, final String shortTemplateKey)
  {
    // Templates listed here go under the shared type homepage rather than directly under the
    // subspace homepage; any other short key keeps the subspace homepage as parent.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      final String typeHomepageTitle =
          i18n.getText("projectdoc.doctype.type-home-template.name");
      // The type homepage is found by its localized title in the subspace homepage's space, so it
      // is only found if its title matches the text of this message key in the current locale.
      final Page parentPage =
          getPageManager().getPage(subspaceHomepage.getSpaceKey(),
              typeHomepageTitle);
      // If no page with that title exists, fall back to the subspace homepage so a parent is
      // always returned.
      if (parentPage != null)
      {
        return parentPage;
      }
    }
    // Default parent for all templates not in TYPE_TEMPLATE_SHORT_KEYS.
    return subspaceHomepage;
  }
}
