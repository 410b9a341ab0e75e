package de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a dependency check for projectdoc that is based on
 * dependencies, e.g. the Projectdoc Toolbox.
 * <p>
 * The validation may optionally only collect the invalid reports.
 * </p>
 */
public final class PlatformAddonDepencencyValidationReport
{
  // ********************************* Fields *********************************

  private final boolean invalidOnly;

  private final PlatformAddonDependencyValidationRequest request;

  private final List<PluginAddonDependencyValidationReport> pluginValidationReports = new ArrayList<>();

  // ***************************** Initialization *****************************

  private PlatformAddonDepencencyValidationReport(final boolean invalidOnly,
      final PlatformAddonDependencyValidationRequest request)
  {
    this.invalidOnly = invalidOnly;
    this.request = request;
  }

  // --------------------------------- Factory --------------------------------

  /**
   * Creates a view on the dependency requirement status that collects all
   * reports.
   *
   * @param request
   *          the request the plug-in validation report is based on.
   */
  public static PlatformAddonDepencencyValidationReport createValid(
      final PlatformAddonDependencyValidationRequest request)
  {
    return new PlatformAddonDepencencyValidationReport(false, request);
  }

  /**
   * Creates a view on the dependency requirement status that collects invalid
   * reports only.
   *
   * @param request
   *          the request the plug-in validation report is based on.
   */
  public static PlatformAddonDepencencyValidationReport createInvalidOnly(
      final PlatformAddonDependencyValidationRequest request)
  {
    return new PlatformAddonDepencencyValidationReport(
        true, request);
  }

  // ********************************* Methods ********************************

  /**
   * Adds the report to this.
   *
   * @param pluginValidationReport
   *          the validation report to store in this instance.
   */
  public void processReport(
      final PluginAddonDependencyValidationReport pluginValidationReport)
  {
    // In invalid-only mode valid reports are dropped, so the list then holds only reports needing
    // an update; otherwise every report is kept.
    if (!invalidOnly || !pluginValidationReport.isValid())
    {
      pluginValidationReports.add(pluginValidationReport);
    }
  }

  /**
   * Returns <code>true</code> if any of the added reports is <code>false</code>
   * with {@code isValid()}.
   *
   * @return <code>true</code> if any added report is not valid.
   */
  public boolean hasDependencyIssue()
  {
    // An empty report list yields false, which is also the outcome when every processed report was
    // valid in invalid-only mode.
    for (final PluginAddonDependencyValidationReport report : pluginValidationReports)
    {
      if (!report.isValid())
      {
        return true;
      }
    }

    return false;
  }

  // ******************************* Overrides ********************************

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(512);

    // The request's descriptor listing is printed only for the collect-all view; the invalid-only
    // view shows just the results.
    if (!invalidOnly)
    {
      buffer
          .append("Add-on dependencies for the projectdoc Toolbox:\n")
          .append(request);
    }

    buffer.append("Dependency validation check result for the projectdoc Toolbox:\n");
    for (final PluginAddonDependencyValidationReport report : pluginValidationReports)
    {
      buffer.append("  ").append(report).append('\n');
    }

    return buffer.toString();
  }

  public String toHtmlString(final I18NBean i18n)
  {
    final String title = i18n.getText(
        "de.cytetix.projectdoc.atlassian.confluence.validationReport.status.title");
    final String summary = i18n.getText(
        "de.cytetix.projectdoc.atlassian.confluence.validationReport.status.summary");

    final String contents = createContents(i18n);

    // Passes null as the last argument; the page consists of the localized title, summary and the
    // ordered list built below.
    return MacroUtils.renderHelpAndErrorPageWithContents(title, summary,
        contents, null);
  }

  private String createContents(final I18NBean i18n)
  {
    final StringBuilder buffer = new StringBuilder(512);

    buffer.append("<ol>");
    for (final PluginAddonDependencyValidationReport report : pluginValidationReports)
    {
      // Each report's text is appended as returned by the i18n lookup, without HTML escaping.
      buffer.append("<li>").append(report.toString(i18n)).append("</li>\n");
    }
    buffer.append("</ol>");

    final String contents = buffer.toString();
    return contents;
  }
}
