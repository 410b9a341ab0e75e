package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Controls whether labels are turned to lower case.
 *
 */
public class LowerCaseMode
{
  // ******************************** Constants ********************************

  /**
   * Indicates whether labels should be turned to lower case or not.
   */
  private static final String PARAM_TO_LOWER_CASE = "to-lower-case";

  // ********************************* Fields **********************************

  /**
   * To lower case can be selected.
   * <p>
   * Default is {@code false}.
   * </p>
   */
  private final boolean toLowerCase;

  /**
   * Provides the locale for turning labels to lower case.
   */
  private final I18NBean i18n;

  // ***************************** Initialization ******************************

  /**
   * Creates an instance.
   *
   * @param parameters
   *          the macro parameters.
   * @param i18n
   *          internationalization support.
   */
  public LowerCaseMode(final Map<String, String> parameters, final I18NBean i18n)
  {
    this.i18n = i18n;

    // Defaults to false when the parameter is missing.
    this.toLowerCase =
        MacroUtils.getParameterAsBoolean(parameters, PARAM_TO_LOWER_CASE, false);
  }

  // ********************************** Utility ********************************

  public boolean isLowerCase()
  {
    return toLowerCase;
  }

  public String toLowerCase(final String label)
  {
    if (toLowerCase)
    {
      // Lower-casing follows the user's locale, with English when none is set.
      Locale locale = i18n.getResourceBundle().getLocale();
      if (locale == null)
      {
        locale = Locale.ENGLISH;
      }
      return StringUtils.lowerCase(label, locale);
    }

    return label;
  }
}
