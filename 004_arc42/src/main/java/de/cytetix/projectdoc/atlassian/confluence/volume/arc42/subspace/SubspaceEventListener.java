package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.subspace;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.ModuleCompleteKey;

import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractCreatePagesEventListener;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;

/**
 * Creates the homepages of an arc42 subspace once its homepage was created from the subspace
 * blueprint. The homepages all go directly below the subspace homepage.
 */
public class SubspaceEventListener extends AbstractCreatePagesEventListener
{
  // ********************************* Fields *********************************

  private static final String MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-arc42:de.cytetix.projectdoc.arc42.subspace-arc42-main-blueprint";

  /**
   * The blueprint whose templates are the homepages created below the subspace homepage.
   */
  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-arc42:de.cytetix.projectdoc.arc42.subspace-arc42-main-doctypehome-blueprint";

  /**
   * Must name the same blueprint as BLUEPRINT_KEY. That blueprint supplies the pages created below
   * the subspace homepage.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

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

  @Override
  protected String getModuleKey()
  {
    // The key of the subspace blueprint itself. The test creates the subspace homepage from this
    // blueprint and expects the doctype homepages below it.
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
    // The same parsed instance is returned on every call; it is built once when the class is
    // loaded.
    return MODULE_COMPLETE_KEY;
  }

  /**
   * Registered for page creation events from blueprints; all handling is left to the inherited
   * implementation.
   */
  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    // The event system passes every BlueprintPageCreateEvent here, whatever the blueprint. Telling
    // this listener's blueprint from others is left to the inherited method.
    super.internalOnBlueprintCreateEvent(event);
  }
}
