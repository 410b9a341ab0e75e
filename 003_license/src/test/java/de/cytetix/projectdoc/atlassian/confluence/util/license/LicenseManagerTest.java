/*
 * Checks how the licence check turns the state of a plugin licence manager into a result. With no
 * licence, or with a licence that carries an error, execute returns a div whose classes and text
 * name the case, and isInError reports true. With a licence whose error is null, execute returns
 * the empty string and isInError reports false. JUnit Jupiter creates a new test instance for each
 * method by default, so every test starts from a fresh manager with no licence.
 */
package de.cytetix.projectdoc.atlassian.confluence.util.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.junit.jupiter.api.Test;

/**
 * The licence check as the core's macros call it.
 */
class LicenseManagerTest
{
  private final PluginLicenseManager licenseManager = new PluginLicenseManager();

  @Test
  void noLicenseRendersUnlicensedWarning() throws Exception
  {
    assertEquals(
        "<div class=\"licenseError unlicensed\">License is not provided. Unlicensed use!</div>",
        LicenseManager.execute(licenseManager));
    assertTrue(LicenseManager.isInError(licenseManager));
  }

  @Test
  void licenseInErrorRendersThatError() throws Exception
  {
    licenseManager.setLicense(
        new PluginLicense("core", "10", "1.0", LicenseError.EXPIRED));
    assertEquals(
        "<div class=\"licenseError evaluation expired\">License (evaluation) is expired!</div>",
        LicenseManager.execute(licenseManager));
    assertTrue(LicenseManager.isInError(licenseManager));

    // The same manager is reused, and the output shows only the newly set version-mismatch error,
    // not the earlier expiry.
    licenseManager.setLicense(
        new PluginLicense("core", "10", "1.0", LicenseError.VERSION_MISMATCH));
    assertEquals(
        "<div class=\"licenseError versionmissmatch\">License version missmatch!</div>",
        LicenseManager.execute(licenseManager));
  }

  @Test
  void validLicenseRendersNothing() throws Exception
  {
    licenseManager.setLicense(new PluginLicense("core", "10", "1.0", null));
    assertEquals("", LicenseManager.execute(licenseManager));
    assertFalse(LicenseManager.isInError(licenseManager));
  }
}
