/*
 * Turns the plugin license state reported by the Universal Plugin Manager's PluginLicenseManager
 * into an empty string, an HTML warning div for macro output, or ERROR log lines. All methods are
 * static and take the manager as a parameter, so the class holds no state besides its logger. Each
 * public method checks in the same order: a null manager, then an absent license, then a license
 * carrying a LicenseError. execute both logs and renders, isInError only reports a flag, and
 * logLicenseIssuesIfAny only logs.
 */
package de.cytetix.projectdoc.atlassian.confluence.util.license;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if license is set correct and available as well as produces messages
 * for macros in place and writes out appropriate log statements for the
 * license.
 */
public class LicenseManager
{
  // ******************************* Constants *******************************

  /** Rendering text when license is ok. */
  private static final String RENDER_OK = "";

  /** Message for unlicensed use. */
  private static final String LICENSE_NONE =
      "No license: The add-on may only be used with a valid license. Please use the 'Buy' button to purchase a license.";

  /** Message for license expired. */
  private static final String LICENSE_IS_EXPIRED =
      "Invalid license:"
          + " Your evaluation license of the %s is expired."
          + " Please use the 'Buy' button to purchase a new license.";

  /** Message for license type mismatch. */
  private static final String LICENSE_TYPE_MISSMATCH =
      "Invalid license:"
          + " Your license for the %s does not match the license type of this Confluence installation."
          + " Please get a proper license for the %s and try again.";

  /** Message for license user count not fitting. */
  private static final String LICENSE_USER_MISSMATCH =
      "Invalid license:"
          + " Your %s is only licensed for %s users."
          + " Your Confluence installation requires a different user license."
          + " Please get a compatible %s license and try again.";

  /** Message for license version not applying. */
  private static final String LICENSE_VERSION_MISSMATCH =
      "Invalid license:"
          + " Your license for maintenance of %s is not valid for version %s."
          + " Please use the 'Renew' button to renew your %s license or fallback to an older product version with support.";

  /** Default license error message. */
  private static final String LICENSE_DEFAULT_ERROR =
      "Invalid license:" + " Your license of %s is not valid.";

  /**
   * Single shared logger; every message, including those for logLicenseIssuesIfAny, is written
   * through it.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(LicenseManager.class);

  // ****************************** Initialization ***************************

  /**
   * Default constructor.
   */
  protected LicenseManager()
  {
    // nothing to do
  }

  // ****************************** Public Methods ***************************

  /**
   * Checks the license and renders a warning if the license is missing or in
   * error.
   * 
   * @return the evaluated result.
   * @throws MacroExecutionException
   *           on macro processing problems
   */
  public static String execute(PluginLicenseManager licenseManager)
      throws MacroExecutionException
  {
    // A missing manager is logged but treated as licensed for rendering, so macro output is left
    // unchanged.
    if (licenseManager == null)
    {
      LOG.error("No LicenseManager found! Continuing!");
      return RENDER_OK;
    }
    // An undefined Option means no license is installed, which falls through to the unlicensed
    // warning.
    Option<PluginLicense> licenseOption = licenseManager.getLicense();
    if (licenseOption.isDefined())
    {
      final PluginLicense license = licenseOption.get();
      Option<LicenseError> errorOption = license.getError();
      if (errorOption.isDefined())
      {
        logLicenseInError(license);
        // The log line carries plugin-specific detail, while the returned markup holds only fixed
        // text per error kind.
        return renderLicenseInError((LicenseError) errorOption.get());
      }
      else
      {
        // A present license without an error renders the empty RENDER_OK, adding nothing to the
        // page.
        return RENDER_OK;
      }
    }
    else
    {
      return renderUnlicensed();
    }
  }

  /**
   * Indicates wether the license is in some kind of error.
   */
  public static boolean isInError(PluginLicenseManager licenseManager)
  {
    // A missing manager counts as not in error, consistent with execute rendering nothing in that
    // case.
    if (licenseManager == null)
    {
      return false;
    }
    Option<PluginLicense> licenseOption = licenseManager.getLicense();
    if (licenseOption.isDefined())
    {
      final PluginLicense license = licenseOption.get();
      return license.getError().isDefined();
    }
    else
    {
      // Having no license at all counts as an error, matching the unlicensed warning that execute
      // renders.
      return true;
    }
  }

  /**
   * Reads the error again from the license, so callers must only pass a license whose getError is
   * defined; each case fills one message template with the plugin name.
   */
  private static void logLicenseInError(PluginLicense license)
  {
    final String pluginName = license.getPluginName();
    LicenseError error = license.getError().get();
    switch (error)
    {
      case EXPIRED:
        LOG.error(String.format(LICENSE_IS_EXPIRED, pluginName));
        break;
      case TYPE_MISMATCH:
        // The template has two placeholders, and both receive the plugin name.
        LOG.error(String.format(LICENSE_TYPE_MISSMATCH, pluginName, pluginName));
        break;
      case USER_MISMATCH:
        // The second placeholder, which the text calls the user count, is filled with getEdition.
        LOG.error(String.format(LICENSE_USER_MISSMATCH, pluginName,
            license.getEdition(), pluginName));
        break;
      case EDITION_MISMATCH:
        // String.format ignores surplus arguments, so this logs the default message with only the
        // plugin name.
        LOG.error(String.format(LICENSE_DEFAULT_ERROR, pluginName,
            license.getEdition(), pluginName));
        break;
      case VERSION_MISMATCH:
        // The license version fills the version slot, and the plugin name fills the other two.
        LOG.error(String.format(LICENSE_VERSION_MISSMATCH, pluginName,
            license.getLicenseVersion(), pluginName));
        break;
      default:
        LOG.error(String.format(LICENSE_DEFAULT_ERROR, pluginName));
        break;
    }
  }

  /**
   * Tests for a valid license setting and logs license issues if any. Any issue
   * will be logged using a log level of {@code ERROR}.
   * 
   * @param log
   *          not used; issues are reported via this class's own logger.
   */
  public static void logLicenseIssuesIfAny(PluginLicenseManager licenseManager,
      Logger log)
  {
    // Returns right after logging, without consulting the license.
    if (licenseManager == null)
    {
      LOG.error("No LicenseManager found! Continuing!");
      return;
    }

    Option<PluginLicense> licenseOption = licenseManager.getLicense();
    // An absent license logs the fixed no-license message and stops.
    if (!licenseOption.isDefined())
    {
      logUnlicensed();
      return;
    }

    // A present license without an error logs nothing.
    Option<LicenseError> errorOption = licenseOption.get().getError();
    if (errorOption.isDefined())
    {
      logLicenseInError(licenseOption.get());
      return;
    }
  }

  // ****************************** Private Methods **************************

  private static void logUnlicensed()
  {
    LOG.error(LICENSE_NONE);
  }

  /**
   * Also logs LICENSE_NONE as a side effect, so execute logs in both of its warning branches. The
   * result is always <div class="licenseError unlicensed">License is not provided. Unlicensed
   * use!</div>.
   */
  private static String renderUnlicensed()
  {
    final StringBuilder licenseWarningCode = new StringBuilder();
    final StringBuilder licenseWarningText = new StringBuilder();

    licenseWarningCode.append("<div class=\"");

    logUnlicensed();
    licenseWarningCode.append("licenseError").append(" ").append("unlicensed");

    licenseWarningText.append("License is not provided. Unlicensed use!");

    licenseWarningCode.append("\">").append(licenseWarningText).append("</div>");
    return licenseWarningCode.toString();
  }

  /**
   * Builds the class list and the visible text in separate builders, then joins them once the
   * class attribute is closed. For EXPIRED the result is <div class="licenseError evaluation
   * expired">License (evaluation) is expired!</div>.
   */
  private static String renderLicenseInError(LicenseError error)
  {
    final StringBuilder licenseWarningCode = new StringBuilder();
    final StringBuilder licenseWarningText = new StringBuilder();

    licenseWarningCode.append("<div class=\"");

    switch (error)
    {
      case EXPIRED:
        licenseWarningCode.append("licenseError").append(" ")
            .append("evaluation").append(" ").append("expired");
        licenseWarningText.append("License (evaluation) is expired!");
        break;
      case TYPE_MISMATCH:
        licenseWarningCode.append("licenseError").append(" ")
            .append("typemissmatch");
        licenseWarningText.append("License type is not matching!");
        break;
      case USER_MISMATCH:
        licenseWarningCode.append("licenseError").append(" ")
            .append("usermissmatch");
        licenseWarningText.append("License user (count) missmatch!");
        break;
      case EDITION_MISMATCH:
        // The space makes this two class tokens, "edition" and "missmatch", rather than one.
        licenseWarningCode.append("licenseError").append(" ")
            .append("edition missmatch");
        licenseWarningText.append("License edition missmatch!");
        break;
      case VERSION_MISMATCH:
        licenseWarningCode.append("licenseError").append(" ")
            .append("versionmissmatch");
        licenseWarningText.append("License version missmatch!");
        break;
      // Covers any LicenseError constant not listed above, with the class token "default".
      default:
        licenseWarningCode.append("licenseError").append(" ").append("default");
        licenseWarningText.append("License missmatch!");
        break;
    }

    // Closes the class attribute and wraps the text; both builders must be complete by this point.
    licenseWarningCode.append("\">").append(licenseWarningText).append("</div>");

    return licenseWarningCode.toString();
  }
}
