package de.cytetix.projectdoc.prjmgmt.subspace;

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
 * Creates a subspace in a project management space.
 */
public class SubspaceEventListener extends AbstractCreatePagesEventListener
{
  /**
   * The module key of the blueprint as defined in the {@code atlassian-plugin}
   * descriptor.
   */
  private static final String MODULE_KEY = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-prjmgmt:"
      + "de.cytetix.projectdoc.prjmgmt.subspace-prjmgmt-main-blueprint";

  /**
   * The id to identify the blueprint for which this event listener is
   * responsible.
   */
  public static final String BLUEPRINT_KEY = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-prjmgmt:"
      + "de.cytetix.projectdoc.prjmgmt.subspace-prjmgmt-main-doctypehome-blueprint";

  /**
   * The complete module key of the blueprint.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY = new ModuleCompleteKey(
      BLUEPRINT_KEY);

  /**
   * The short keys of the templates whose pages are placed below the type
   * home page.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;

  /**
   * Filled once at class load; the set is not changed afterwards, so all listener instances share
   * it without further synchronisation.
   */
  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");
    set.add("alternative-type-home-template");
    set.add("decision-type-home-template");
    set.add("minutes-type-home-template");
    set.add("open-issue-severity-home-template");
    set.add("open-issue-status-home-template");
    set.add("open-issue-type-home-template");
    set.add("release-note-type-home-template");
    set.add("report-type-home-template");

    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  // --- constructors ---------------------------------------------------------

  /**
   * Initialises the event listener creating a pages partition.
   *
   * @param spaceManager the management component to access spaces in
   *          Confluence.
   * @param pageManager the component for managing the pages in Confluence.
   * @param blueprintManager the component to help handling blueprints.
   * @param contentBlueprintService the component retrieving context content
   *          blueprints.
   * @param localeManager the component to access the locale of the user.
   * @param i18NBeanFactory the component used to create the i18n bean to
   *          retrieve translated text.
   * @param contentMarkerSupport provides support for marker keys in pages.
   */
  public SubspaceEventListener(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager blueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager, final I18NBeanFactory i18NBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    super(spaceManager, pageManager, blueprintManager, contentBlueprintService,
        localeManager, i18NBeanFactory, contentMarkerSupport);
  }

  // --- get&set --------------------------------------------------------------

  @Override
  protected String getModuleKey()
  {
    return MODULE_KEY;
  }

  /**
   * The blueprint key differs from the module key: it names the doctype home blueprint, while the
   * module key names the main blueprint.
   */
  @Override
  protected String getBlueprintKey()
  {
    return BLUEPRINT_KEY;
  }

  /**
   * Built from the blueprint key, not the module key, so both getters identify the same blueprint.
   */
  @Override
  protected ModuleCompleteKey getModuleCompleteKey()
  {
    return MODULE_COMPLETE_KEY;
  }

  // --- business -------------------------------------------------------------

  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    // Every blueprint page create event arrives here; the superclass decides whether it belongs to
    // this listener's blueprint.
    super.internalOnBlueprintCreateEvent(event);
  }

  /**
   * Picks the parent for a page created from a template. Templates in the type set go below the
   * type home page, looked up by its localised title in the space of the given homepage; all
   * others go directly below the homepage.
   */
  @Override
  protected Page calcParentPage(final I18NBean i18n, final Page homepage,
      final String shortTemplateKey)
  {
    // Membership is an exact, case-sensitive match on the short key; a null key is not in the set,
    // so its page stays below the homepage.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The title is resolved through the i18n bean, so the lookup only finds the type home page
      // if it was created under the same translated name.
      final String typeHomepageTitle = i18n
          .getText("projectdoc.doctype.type-home-template.name");

      final PageManager pageManager = getPageManager();
      final Page parentPage = pageManager.getPage(homepage.getSpaceKey(),
          typeHomepageTitle);
      // If no page with that title exists yet, the page falls back to the homepage rather than
      // failing.
      if (parentPage != null)
      {
        return parentPage;
      }
    }

    return homepage;
  }
}
