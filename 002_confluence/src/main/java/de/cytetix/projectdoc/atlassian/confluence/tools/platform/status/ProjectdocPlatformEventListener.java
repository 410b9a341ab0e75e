/*
 * Keeps the shared add-on validation report current by listening to plugin lifecycle events. It
 * registers itself with the event publisher when constructed and unregisters when the container
 * destroys the bean. Enable, install, asynchronous install, disable and uninstall events start a
 * new validation only when the validator reports the event's plugin key as part of the fixed
 * request. The plugin framework start event always starts one.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.platform.status;

import com.atlassian.confluence.event.events.plugin.AsyncPluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEvent;
import com.atlassian.confluence.event.events.plugin.PluginFrameworkStartedEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.PlatformAddonDepencencyValidationReport;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.ProjectdocPlatformValidator;

import org.springframework.beans.factory.DisposableBean;

public class ProjectdocPlatformEventListener implements DisposableBean
{
  // ********************************* Fields *********************************

  private final EventPublisher eventPublisher;

  private final ProjectdocPlatformValidator platformValidator;

  // ****************************** Initialization ****************************

  public ProjectdocPlatformEventListener(final EventPublisher eventPublisher,
      final ProjectdocPlatformValidator platformValidator)
  {
    this.eventPublisher = eventPublisher;
    this.platformValidator = platformValidator;

    // Both fields are assigned first, so a handler called right after registration finds them set.
    eventPublisher.register(this);
  }

  // ********************************* Methods ********************************

  @Override
  public void destroy() throws Exception
  {
    eventPublisher.unregister(this);
  }

  private PlatformAddonDepencencyValidationReport updateReport()
  {
    final PlatformAddonDepencencyValidationReport report =
        platformValidator.validate(AddonDependencyStatus.getRequest());
    // Stores the report in the package-wide status, so the platform manager returns it without
    // validating again.
    AddonDependencyStatus.setReport(report);
    return report;
  }

  private void updateReportFor(final String pluginKey)
  {
    if (platformValidator.isAddonPartOfRequest(AddonDependencyStatus
        .getRequest(), pluginKey))
    {
      updateReport();
    }
  }

  private void updateReportFor(final PluginEvent event)
  {
    updateReportFor(event.getPluginKey());
  }

  @EventListener
  public void onEvent(final PluginEnableEvent event)
  {
    updateReportFor(event);
  }

  @EventListener
  public void onEvent(final PluginInstallEvent event)
  {
    updateReportFor(event);
  }

  @EventListener
  public void onEvent(final AsyncPluginInstallEvent event)
  {
    // Passes the plugin key directly instead of going through the PluginEvent overload.
    updateReportFor(event.getPluginKey());
  }

  @EventListener
  public void onEvent(final PluginDisableEvent event)
  {
    updateReportFor(event);
  }

  @EventListener
  public void onEvent(final PluginUninstallEvent event)
  {
    updateReportFor(event);
  }

  @EventListener
  public void onEvent(final PluginFrameworkStartedEvent event)
  {
    // Validates unconditionally, independent of any plugin key.
    updateReport();
  }
}
