/*
 * Keeps the projectdoc doctype service in step with Confluence template and plugin lifecycle
 * events. Template updates and removals that carry a module complete key make the service refresh
 * that key for the template's space; enabled or installed plugins have their doctypes added by
 * plugin key; disabled or uninstalled plugins and framework start cause a full cache refresh. The
 * listener holds no state of its own beyond the two injected services.
 */
package de.cytetix.projectdoc.atlassian.confluence;

import com.atlassian.confluence.event.events.plugin.AsyncPluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginFrameworkStartedEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.confluence.event.events.template.TemplateEvent;
import com.atlassian.confluence.event.events.template.TemplateRemoveEvent;
import com.atlassian.confluence.event.events.template.TemplateUpdateEvent;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintTemplateUpdateEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.ModuleCompleteKey;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event listener that updates templates. This listener is only interested in
 * templates with a module complete key.
 */
public class TemplateEventListener {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(TemplateEventListener.class);

  /**
   * Receives every refresh, add and cache reload; all work is delegated to it.
   */
  private ProjectdocDoctypeService doctypeService;

  /**
   * Used only to resolve the space key of blueprint template updates into a Space.
   */
  private SpaceManager spaceManager;

  // ****************************** Constructors ******************************

  public TemplateEventListener(ProjectdocDoctypeService doctypeService,
      SpaceManager spaceManager) {
    this.doctypeService = doctypeService;
    this.spaceManager = spaceManager;
  }

  // ********************************* Methods *********************************

  // --- business -------------------------------------------------------------

  @EventListener
  public void refresh(final TemplateEvent event) {
    // The buffer is built only when debug logging is on, so the string work costs nothing
    // otherwise.
    if (LOG.isDebugEnabled()) {
      StringBuilder buffer = new StringBuilder(1024);
      buffer.append("class=").append(event.getClass().getName())
          .append("source=").append(event.getSource());
      LOG.debug(buffer.toString());
    }

    // The first matching branch wins, so blueprint updates are routed to their own handler before
    // the general update check; template events of any other type are only logged.
    if (event instanceof BlueprintTemplateUpdateEvent) {
      handle((BlueprintTemplateUpdateEvent) event);
    } else if (event instanceof TemplateUpdateEvent) {
      handle((TemplateUpdateEvent) event);
    } else if (event instanceof TemplateRemoveEvent) {
      TemplateRemoveEvent removeEvent = (TemplateRemoveEvent) event;
      PageTemplate template = removeEvent.getTemplate();

      final ModuleCompleteKey moduleKey = template.getModuleCompleteKey();
      // Templates without a module complete key, and those not tied to a space, are ignored on
      // removal.
      if (null != moduleKey) {
        final Space space = template.getSpace();
        if (space != null) {
          doctypeService.refresh(moduleKey, space);
        }
      }
    }
  }

  @EventListener
  public void enableDoctypesFromPlugin(final PluginEnableEvent event) {
    final String pluginKey = event.getPluginKey();
    // The enable, install and asynchronous install handlers all make this same call with the
    // event's plugin key.
    doctypeService.addDoctypesFromPlugin(pluginKey);
  }

  @EventListener
  public void enableDoctypesFromPlugin(final PluginInstallEvent event) {
    final String pluginKey = event.getPluginKey();
    doctypeService.addDoctypesFromPlugin(pluginKey);
  }

  @EventListener
  public void enableDoctypesFromPlugin(final AsyncPluginInstallEvent event) {
    final String pluginKey = event.getPluginKey();
    doctypeService.addDoctypesFromPlugin(pluginKey);
  }

  /*
   * The disabled plugin is not used; the whole doctype cache is refreshed.
   */
  @EventListener
  public void disableDoctypesFromPlugin(final PluginDisableEvent event) {
    doctypeService.refreshCache();
  }

  /*
   * The uninstalled plugin is not used; the whole doctype cache is refreshed.
   */
  @EventListener
  public void disableDoctypesFromSincePluginCannotDetermined(
      final PluginUninstallEvent event) {
    doctypeService.refreshCache();
  }

  /**
   * Refreshes the doctype cache once the plugin framework has started.
   */
  @EventListener
  public void setupAfterConfluenceStart(
      final PluginFrameworkStartedEvent event) {
    doctypeService.refreshCache();
  }

  public void handle(BlueprintTemplateUpdateEvent event) {
    // Builds the complete key from the event's plugin and module keys, resolves the space by its
    // key and passes whatever space the manager returns on to the refresh.
    ModuleCompleteKey completeKey = new ModuleCompleteKey(event.getPluginKey(),
        event.getModuleKey());
    Space space = spaceManager.getSpace(event.getSpaceKey());
    doctypeService.refresh(completeKey, space);
  }

  public void handle(TemplateUpdateEvent event) {
    // Uses the template as it is after the update; templates without a module complete key are
    // left alone, and the template's space is passed on as is.
    PageTemplate pageTemplate = event.getNewTemplate();

    ModuleCompleteKey completeKey = pageTemplate.getModuleCompleteKey();
    if (null != completeKey) {
      Space space = pageTemplate.getSpace();
      doctypeService.refresh(completeKey, space);
    }
  }
}
