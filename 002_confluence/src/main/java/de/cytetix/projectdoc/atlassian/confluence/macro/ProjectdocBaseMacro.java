/*
 * Base for macros that gate rendering on the license check. execute asks the license manager for a
 * warning. A blank answer means the subclass's licensedExecute runs inside a request cache scope;
 * otherwise the warning text is returned as the macro output. Debug logging brackets the run with
 * start and done messages that include the current macro name.
 */
package de.cytetix.projectdoc.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.ApplicationUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.ProjectdocConversionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.license.LicenseManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class ProjectdocBaseMacro implements Macro {
  // ---[ Fields ]--------------------------------------------------------------------------------

  private final PluginLicenseManager licenseManager;
  /**
   * Passed with the context to ApplicationUtils.setAppVersion before each licensed run.
   */
  private final ApplicationProperties applicationProperties;

  // ---[ Methods ]-------------------------------------------------------------------------------

  protected ProjectdocBaseMacro(final PluginLicenseManager licenseManager,
      final ApplicationProperties applicationProperties) {
    this.licenseManager = licenseManager;
    this.applicationProperties = applicationProperties;
  }

  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext context) throws MacroExecutionException {
    if (ProjectdocLoggingComponents.isDebugEnabled()) {
      final ProjectdocConversionContext view =
          new ProjectdocConversionContext(context);
      final String macroName = view.getCurrentMacroName();
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters, context,
          "Starting executing macro '" + macroName + "'.");
    }

    final String licenseWarn = LicenseManager.execute(this.licenseManager);
    // A non-blank result is treated as the warning to show, and the macro body is not executed.
    if (StringUtils.isBlank(licenseWarn)) {
      final String content = executeMacro(parameters, body, context);

      // The done message is only logged when executeMacro returns normally; an exception skips it.
      if (ProjectdocLoggingComponents.isDebugEnabled()) {
        final ProjectdocConversionContext view =
            new ProjectdocConversionContext(context);
        final String macroName = view.getCurrentMacroName();
        ProjectdocLoggingComponents.logPerformanceOnDebug(parameters, context,
            "Done with executing macro '" + macroName + "'.");
      }

      return content;
    } else {
      return licenseWarn;
    }
  }

  private String executeMacro(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException {
    // The cache obtained here is disposed in the finally block even when licensedExecute throws; a
    // null result means there is nothing to dispose.
    final RequestThreadLocal requestThreadLocal =
        RequestThreadLocal.ensureCache(context);
    try {
      // Runs before delegating, so whatever it records is in place when the subclass renders.
      ApplicationUtils.setAppVersion(applicationProperties, context);
      return licensedExecute(parameters, body, context);
    } finally {
      if (requestThreadLocal != null) {
        requestThreadLocal.dispose();
      }
    }
  }

  protected abstract String licensedExecute(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
      throws MacroExecutionException;
}
