/*
 * Holds, in static state shared by every caller in this package, the fixed set of add-ons whose
 * versions are checked and the most recent report produced for them. Callers pass getRequest to a
 * validator and store the result with setReport. getReport returns null until the first report is
 * stored.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.platform.status;

import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.AddonDescriptor;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.PlatformAddonDepencencyValidationReport;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate.PlatformAddonDependencyValidationRequest;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the request for addon dependencies to check and the according report.
 */
final class AddonDependencyStatus
{
  // ********************************* Constants ******************************

  private static final Logger LOG =
      LoggerFactory.getLogger(AddonDependencyStatus.class);

  /**
   * Sixteen add-on keys, each paired with a version string. The same request object is returned on
   * every call, and the event listener hands it with a plugin key to the validator to decide
   * whether that plugin's events cause a new validation.
   */
  private static final PlatformAddonDependencyValidationRequest REQUEST =
      PlatformAddonDependencyValidationRequest.create(
          AddonDescriptor.create(
              "de.cytetix.atlassian.cytetix-projectdoc-maven-extension",
              "7.0"),
          AddonDescriptor
              .create(
                  "de.cytetix.atlassian.cytetix-projectdoc-infosys-extension",
                  "4.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.cytetix-projectdoc-webapi-extension",
              "10.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.cytetix-projectdoc-bookmarklets-extension",
              "5.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-core",
              "16.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-swdev",
              "12.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-agileplanning",
              "12.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-devdiary",
              "13.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-prjmgmt",
              "6.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-riskmgmt",
              "3.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-doctype-addon-services",
              "5.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-doctype-addon-strategy",
              "4.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-teamwork",
              "4.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-doctype-addon-vmodellxt",
              "4.0"),
          AddonDescriptor.create(
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-arc42",
              "10.0"),
          AddonDescriptor
              .create(
                  "de.cytetix.atlassian.confluence.cytetix-doctype-addon-app",
                  "1.0"));

  // ********************************* Fields *********************************

  private static PlatformAddonDepencencyValidationReport report;

  // ****************************** Methods ***********************************

  static PlatformAddonDependencyValidationRequest getRequest()
  {
    return REQUEST;
  }

  static void setReport(final PlatformAddonDepencencyValidationReport report)
  {
    // Logs the old and new reports only for a non-null update; passing null clears the stored
    // report without logging, so the manager validates again on its next getReport.
    if (LOG.isDebugEnabled() && report != null)
    {
      LOG.debug("Updating platform validation report.\n{}\n==>\n{}",
          AddonDependencyStatus.report, report);
    }
    // Plain static assignment: the last report set replaces any earlier one, whichever component
    // set it.
    AddonDependencyStatus.report = report;
  }

  @Nullable
  static PlatformAddonDepencencyValidationReport getReport()
  {
    // May be null before any validation, or after null was set.
    return report;
  }
}
