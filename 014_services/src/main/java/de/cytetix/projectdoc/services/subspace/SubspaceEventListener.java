/*
 * Handles Confluence blueprint page-create events for the services subspace and passes them to the
 * shared page-creation logic of its base class, supplying the module key, blueprint key and module
 * complete key that identify this blueprint. calcParentPage chooses where a new page goes.
 * Templates listed in a fixed set of type-home short keys go below the space's type homepage,
 * which is found by its localized title, and all other pages go below the subspace homepage. The
 * key set is built once when the class loads and is only read afterwards.
 */
package de.cytetix.projectdoc.services.subspace;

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
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-services:de.cytetix.projectdoc.services.subspace-services-main-blueprint";

  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-services:de.cytetix.projectdoc.services.subspace-services-main-doctypehome-blueprint";

  /**
   * Built from BLUEPRINT_KEY rather than MODULE_KEY, so getModuleCompleteKey names the
   * doctype-home blueprint while getModuleKey returns the main blueprint key.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

  /**
   * Short keys of templates whose pages are placed below the type homepage.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;
  /**
   * Filled once during class initialization; a template short key missing here sends its pages
   * below the subspace homepage even when a type homepage exists.
   */
  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");
    set.add("access-information-type-home-template");
    set.add("application-type-home-template");
    set.add("change-impact-home-template");
    set.add("change-priority-home-template");
    set.add("change-severity-home-template");
    set.add("change-status-home-template");
    set.add("change-theme-home-template");
    set.add("change-type-home-template");
    set.add("change-urgency-home-template");
    set.add("configuration-item-status-home-template");
    set.add("configuration-item-type-home-template");
    set.add("dataset-type-home-template");
    set.add("deployment-record-type-home-template");
    set.add("deployment-type-home-template");
    set.add("it-activity-type-home-template");
    set.add("it-asset-type-home-template");
    set.add("it-function-type-home-template");
    set.add("it-procedure-type-home-template");
    set.add("it-process-type-home-template");
    set.add("it-service-classification-home-template");
    set.add("it-service-classification-type-home-template");
    set.add("it-service-status-home-template");
    set.add("it-service-type-home-template");
    set.add("it-system-type-home-template");
    set.add("lifecycle-home-template");
    set.add("lifecycle-phase-home-template");
    set.add("location-type-home-template");
    set.add("process-impact-type-home-template");
    set.add("process-outcome-type-home-template");
    set.add("release-type-home-template");
    set.add("service-announcement-type-home-template");
    set.add("service-level-agreement-type-home-template");
    set.add("service-level-requirement-type-home-template");
    set.add("service-level-type-home-template");
    set.add("trigger-type-home-template");
    set.add("work-instruction-type-home-template");
    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  /**
   * Every collaborator is handed unchanged to the base class, and later code reaches the page
   * manager through getPageManager.
   */
  public SubspaceEventListener(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager, final I18NBeanFactory i18nBeanFactory,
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
   * The event system delivers each BlueprintPageCreateEvent here; this method applies no filter of
   * its own and defers entirely to the base class.
   */
  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    super.internalOnBlueprintCreateEvent(event);
  }

  /**
   * Type templates go below the type homepage if it exists in the space,
   * everything else below the subspace homepage.
   */
  protected Page calcParentPage(final I18NBean i18n, final Page subspaceHomepage,
      final String shortTemplateKey)
  {
    // Membership is an exact, case-sensitive string match; a null short key is not in a HashSet,
    // so it falls through to the subspace homepage.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The title comes from the given i18n bean, so the type homepage is only found if its title
      // matches the translation in that bean's locale.
      final String typeHomepageTitle =
          i18n.getText("projectdoc.doctype.type-home-template.name");
      // Searches only the subspace homepage's space; when no page has that title the lookup yields
      // null and the subspace homepage is used instead.
      final Page parentPage = getPageManager().getPage(
          subspaceHomepage.getSpaceKey(), typeHomepageTitle);
      if (parentPage != null)
      {
        return parentPage;
      }
    }

    // For example, "module-type-home-template" resolves to the type homepage when one exists,
    // while a short key outside the set, such as "foo-template", always resolves here.
    return subspaceHomepage;
  }
}
