package de.cytetix.projectdoc.atlassian.confluence.volume.arc42;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.ModuleCompleteKey;

import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractCreateChildPagesEventListener;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;

/**
 * A handler for create page events of blueprints.
 */
public class SwadDocumentEventListener
        extends AbstractCreateChildPagesEventListener
{
  /**
   * Identifies the volume blueprint module whose creation this listener reacts to; it differs from
   * BLUEPRINT_KEY, so the two must not be swapped.
   */
  private static final String MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-arc42:projectdoc-volume-swad-arc42-blueprint";

  /**
   * Complete key of the section blueprint used for the child pages; it must have the form
   * "pluginKey:moduleKey" so that ModuleCompleteKey can parse it.
   */
  public static final String BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-arc42:projectdoc-blueprint-doctype-arc42-swad-section";

  /**
   * Built once from BLUEPRINT_KEY, not MODULE_KEY, so changing the blueprint key also changes the
   * key returned by getModuleCompleteKey.
   */
  private static final ModuleCompleteKey MODULE_COMPLETE_KEY =
      new ModuleCompleteKey(BLUEPRINT_KEY);

  /**
   * Constructor to initialize the listener.
   *
   * @param spaceManager the confluence space manager.
   * @param pageManager the confluence page manager.
   * @param contentBlueprintManager the manager to retrieve blueprints to create
   *          content.
   * @param contentBlueprintService the service to work with blueprints.
   * @param localeManager the manager to retrieve the set locale.
   * @param i18nBeanFactory the creator to retrieve i18n-ed texts.
   * @param contentMarkerSupport the helper to retrieve marker information.
   */
  public SwadDocumentEventListener(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    // The base class receives every collaborator; this class keeps no state of its own beyond the
    // constant keys.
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

  // ****************************************************************************
  // DOCUMENT BLUEPRINTS
  // ****************************************************************************

  /**
   * A handler for blueprint page create events.
   *
   * @param event the event to process.
   */
  @EventListener
  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    // All filtering and child page creation is delegated to the base class, which uses the three
    // key getters above to decide whether the event belongs here.
    internalOnBlueprintCreateEvent(event);
  }
}
