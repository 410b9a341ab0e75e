/*
 * Returns the shared add-on validation report. It validates the fixed request on demand only when
 * no report has been stored yet or the stored one was cleared.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.platform.status;

import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.PlatformAddonDepencencyValidationReport;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.ProjectdocPlatformValidator;

public class ProjectdocPlatformManager
{
  // ********************************* Fields *********************************

  private final ProjectdocPlatformValidator platformValidator;

  // ************************************************************** Initialization

  public ProjectdocPlatformManager(
      final ProjectdocPlatformValidator platformValidator)
  {
    this.platformValidator = platformValidator;
  }

  // ********************************* Methods ********************************

  public PlatformAddonDepencencyValidationReport getReport()
  {
    PlatformAddonDepencencyValidationReport report =
        AddonDependencyStatus.getReport();
    if (report == null)
    {
      // Stores the new report in the shared status, so the event listener's updates and later
      // calls here work on the same report.
      report = updateReport();
    }
    return report;
  }

  private PlatformAddonDepencencyValidationReport updateReport()
  {
    final PlatformAddonDepencencyValidationReport report =
        platformValidator.validate(AddonDependencyStatus.getRequest());
    AddonDependencyStatus.setReport(report);
    return report;
  }
}
