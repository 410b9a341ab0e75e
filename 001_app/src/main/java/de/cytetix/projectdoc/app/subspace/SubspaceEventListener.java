/*
 * Reacts to pages created from the subspace blueprint by delegating to the inherited create-pages
 * listener, and supplies that listener with the keys identifying the blueprint and a rule for
 * where generated pages go. A fixed set of short template keys marks type-homepage templates. For
 * those keys, calcParentPage looks up a page in the subspace's space by a localized title and
 * nests the page under it when found, otherwise under the subspace homepage. The keys and the set
 * are static and are built once when the class is loaded.
 */
package de.cytetix.projectdoc.app.subspace;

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
 * Performs actions once a page was created from the Subspace blueprint.
 */
public class SubspaceEventListener extends AbstractCreatePagesEventListener
{
  // ********************************* Fields *********************************

  private static final String MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-app:de.cytetix.projectdoc.app.subspace-app-main-blueprint";

  /**
   * This key is also parsed into MODULE_COMPLETE_KEY below, so getBlueprintKey and
   * getModuleCompleteKey always describe the same blueprint.
   */
  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-app:de.cytetix.projectdoc.app.subspace-app-main-doctypehome-blueprint";

  /**
   * Built from BLUEPRINT_KEY, not MODULE_KEY; ModuleCompleteKey splits the string at the colon
   * into plugin key and module key.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

  /**
   * Short template keys whose pages count as type-homepage templates; only membership is tested,
   * so order does not matter.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;
  static
  {
    // A HashSet keeps the contains check in calcParentPage constant-time; in the shown code the
    // set is filled once here and never changed afterwards.
    final Set<String> set = new HashSet<String>();

    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");
    set.add("app-bookmarklet-type-home-template");
    set.add("app-code-type-home-template");
    set.add("app-component-type-home-template");
    set.add("app-datatype-type-home-template");
    set.add("app-extension-type-home-template");
    set.add("app-macro-type-home-template");
    set.add("app-parameter-type-home-template");
    set.add("app-platform-home-template");
    set.add("app-platform-type-home-template");
    set.add("app-script-type-home-template");
    set.add("app-service-type-home-template");
    set.add("app-tool-type-home-template");
    set.add("app-type-home-template");
    set.add("app-web-resource-type-home-template");
    set.add("app-web-service-type-home-template");
    set.add("doctype-property-type-home-template");
    set.add("doctype-type-home-template");
    set.add("document-property-control-type-home-template");
    set.add("document-property-type-home-template");
    set.add("document-section-type-home-template");
    set.add("page-blueprint-type-home-template");
    set.add("space-blueprint-type-home-template");
    set.add("space-property-control-type-home-template");
    set.add("space-property-type-home-template");

    // The field is assigned only after every entry is added, so any reader after class
    // initialization sees the fully populated set.
    TYPE_TEMPLATE_SHORT_KEYS = set;
  }

  // ****************************** Constructors ******************************

  public SubspaceEventListener(final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager, final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    // All collaborators go to the parent; this class reaches the page manager only through
    // getPageManager.
    super(pageManager, contentBlueprintManager, contentBlueprintService,
        localeManager, i18nBeanFactory, contentMarkerSupport);
  }

  // ********************************* Methods ********************************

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
    super.onBlueprintCreateEvent(event);
  }

  /**
   * Places pages of the type templates below the type homepage of the space,
   * if that page exists; otherwise below the subspace homepage.
   */
  protected Page calcParentPage(final I18NBean i18n,
      final Page subspaceHomepage, final String shortTemplateKey)
  {
    // Keys outside the set skip the lookup and fall straight through to the subspace homepage.
    if (TYPE_TEMPLATE_SHORT_KEYS.contains(shortTemplateKey))
    {
      // The title comes from the i18n bean, so the page searched for depends on that bean's
      // locale; a page titled differently is not found.
      final String typeHomepageTitle =
          i18n.getText("projectdoc.doctype.type-home-template.name");
      // Looks up by space key and exact title; for example, for "topic-type-home-template", a page
      // with the localized type-home title in that space becomes the parent.
      final Page parentPage = getPageManager().getPage(
          subspaceHomepage.getSpaceKey(), typeHomepageTitle);
      // A null result means no such page exists in the space, so control falls through to the
      // default parent.
      if (parentPage != null)
      {
        return parentPage;
      }
    }

    // Also the result for every template not in the set, so ordinary pages sit directly under the
    // subspace homepage.
    return subspaceHomepage;
  }
}
