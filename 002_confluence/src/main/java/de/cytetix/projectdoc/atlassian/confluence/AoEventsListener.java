/*
 * Waits, when any plugin is enabled, until the Active Objects module behind the injected
 * ActiveObjects has finished initializing, so later use does not meet an uninitialized store.
 * Failures while waiting are only logged.
 */
package de.cytetix.projectdoc.atlassian.confluence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for active object events.
 */
public class AoEventsListener {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(AoEventsListener.class);

  /**
   * Active Objects access whose module metadata is checked on every plugin enabled event.
   */
  private final ActiveObjects ao;

  // ****************************** Constructors ******************************

  protected AoEventsListener(ActiveObjects ao) {
    this.ao = ao;
  }

  // ********************************* Methods *********************************

  // --- business -------------------------------------------------------------
  @EventListener
  public void checkAoStatus(final PluginEnabledEvent event) {
    final ActiveObjectsModuleMetaData aoModuleMetaData = ao.moduleMetaData();
    // Skips the blocking wait when initialization is already complete.
    if (!aoModuleMetaData.isInitialized()) {
      try {
        aoModuleMetaData.awaitInitialization();
      } catch (final RuntimeException re) {
        // Both catch branches log the state after the failed wait and return normally, so event
        // dispatch goes on.
        LOG.warn("AO initialized: " + aoModuleMetaData.isInitialized());
      } catch (final Exception ex) {
        LOG.warn("AO initialized: " + aoModuleMetaData.isInitialized());
      }
    }
  }
}
