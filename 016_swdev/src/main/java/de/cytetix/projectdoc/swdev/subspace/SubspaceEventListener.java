/*
 * Listens for blueprint page creation events and passes each one to the inherited handling,
 * supplying this listener's module key, blueprint key and parsed complete key. It also decides
 * where a new page goes. Template short keys in a fixed set of type-homepage templates go under a
 * page whose title is a localized text, looked up in the subspace homepage's space. Any other key,
 * or a missing lookup page, puts the page under the subspace homepage.
 */
package de.cytetix.projectdoc.swdev.subspace;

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
 * Inserts essential data into the new page and creates parts of the space
 * structure.
 */
public class SubspaceEventListener extends AbstractCreatePagesEventListener
{
  // ********************************* Fields *********************************

  private static final String MODULE_KEY = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-swdev:de.cytetix.projectdoc.swdev.subspace-swdev-main-blueprint";

  /**
   * The blueprint this event listener is associated to.
   */
  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-swdev:de.cytetix.projectdoc.swdev.subspace-swdev-main-doctypehome-blueprint";
  /**
   * ModuleCompleteKey splits the key at the colon into plugin key and module key; it is parsed
   * from BLUEPRINT_KEY once and shared by all calls.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY = new ModuleCompleteKey(
      BLUEPRINT_KEY);

  /**
   * Holds the short template keys whose pages belong under the type homepage rather than directly
   * under the subspace homepage.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;
  static
  {
    // A HashSet gives constant-time membership checks, and an accidental duplicate entry would
    // simply be ignored.
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");

    set.add("architecture-alternative-type-home-template");
    set.add("architecture-aspect-type-home-template");
    set.add("architecture-decision-type-home-template");
    set.add("artifact-type-home-template");
    set.add("blackbox-type-home-template");
    set.add("code-type-home-template");
    set.add("component-type-home-template");
    set.add("datatype-type-home-template");
    set.add("environment-type-home-template");
    set.add("feature-type-home-template");
    set.add("interface-type-home-template");
    set.add("node-type-home-template");
    set.add("out-item-type-home-template");
    set.add("project-constraint-type-home-template");
    set.add("project-vision-type-home-template");
    set.add("property-type-home-template");
    set.add("quality-scenario-type-home-template");
    set.add("quality-target-type-home-template");
    set.add("quality-type-home-template");
    set.add("requirement-type-home-template");
    set.add("technical-debt-type-home-template");
    set.add("test-case-type-home-template");
    set.add("test-charter-type-home-template");
    set.add("test-data-type-home-template");
    set.add("test-report-type-home-template");
    set.add("test-session-type-home-template");
    set.add("use-case-type-home-template");
    set.add("user-character-type-home-template");
    set.add("view-type-home-template");
    set.add("whitebox-type-home-template");
    // The field is assigned only after every entry is added; within this class it is afterwards
    // only read, in calcParentPage.
    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  // ****************************** Initializer *******************************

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

  // ****************************** Methods ***********************************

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

  /**
   * Registers this method with the Atlassian event system so it is called for each published
   * BlueprintPageCreateEvent.
   */
  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    // All processing is delegated to the inherited method, which relies on the key accessors
    // above.
    super.internalOnBlueprintCreateEvent(event);
  }

  /**
   * Chooses the parent for a page created from the template with the given short key.
   */
  protected Page calcParentPage(final I18NBean i18n, final Page subspaceHomepage,
      final String shortTemplateKey)
  {
    // A key outside the set, including null since HashSet.contains(null) is false here, skips the
    // lookup and yields the subspace homepage.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The parent title comes from the resource bundle, so the page found depends on the locale
      // of the given I18NBean.
      final String typeHomepageTitle = i18n
          .getText("projectdoc.doctype.type-home-template.name");
      // For example, "feature-type-home-template" is in the set, so this searches the homepage's
      // space for a page with the localized title.
      final Page parentPage = getPageManager().getPage(
          subspaceHomepage.getSpaceKey(), typeHomepageTitle);
      // When no page with that title exists, the result is null and placement falls back to the
      // subspace homepage below.
      if (parentPage != null)
      {
        return parentPage;
      }
    }

    return subspaceHomepage;
  }
}
