/* Stand-in for UPM's LicenseError (host API, not on Maven Central): only the constants this project names. */
package com.atlassian.upm.api.license.entity;

/**
 * Reasons why a license is not valid.
 */
public enum LicenseError
{
  EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, VERSION_MISMATCH;
}
