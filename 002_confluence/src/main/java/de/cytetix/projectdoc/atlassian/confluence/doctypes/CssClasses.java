/*
 * Builds CSS class names for property keys and values by adding a fixed prefix to the lowercased
 * name and passing the result to EncodingUtils.normalizeToCssSelector. Blank input yields null
 * instead of a class name. The class also holds a few fixed class names and a length test.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Locale;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * CSS constants for inline CSS classes.
 */
public final class CssClasses
{
  public static final String INSTANCES_VIEW = "projectdoc-instances-view";

  public static final String SPACE_REF = "projectdoc-space-reference";

  public static final String CSS_PROPERTY_VALUE =
      "projectdoc-property-value-";

  public static final String CSS_PROPERTY_KEY = "projectdoc-property-key-";

  private CssClasses()
  {
    // utility class
  }

  /**
   * Returns true for any input of at most 64 characters, so the empty string also counts. A null
   * input throws NullPointerException from length().
   */
  public static boolean isToken(final String input)
  {
    final int length = input.length();
    final boolean tiny = length <= 64;
    return tiny;
  }

  /**
   * Lowercasing uses Locale.ENGLISH so the result does not depend on the server's default locale.
   * For example, "Status" becomes "projectdoc-property-value-status" before normalization.
   */
  @CheckForNull
  public static String createValueCssSelector(final String value)
  {
    if (StringUtils.isBlank(value))
    {
      return null;
    }

    return EncodingUtils.normalizeToCssSelector(CssClasses.CSS_PROPERTY_VALUE
        + value.toLowerCase(Locale.ENGLISH));
  }

  /**
   * Works like createValueCssSelector but with the key prefix, so "Owner" becomes
   * "projectdoc-property-key-owner" before normalization.
   */
  @CheckForNull
  public static String createKeyCssSelector(final String value)
  {
    if (StringUtils.isBlank(value))
    {
      return null;
    }

    return EncodingUtils.normalizeToCssSelector(CssClasses.CSS_PROPERTY_KEY
        + value.toLowerCase(Locale.ENGLISH));
  }
}
