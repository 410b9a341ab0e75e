package de.cytetix.projectdoc.atlassian.confluence.macros.properties;

import com.atlassian.sal.api.message.I18nResolver;

public class SelectionMacroEvenRating extends SelectionMacro
{
  // ****************************** Initialization ******************************

  /**
   * Default constructor.
   * 
   * @param i18n
   *          the I18nResolver in order to communicate with the infrastructure to
   *          resolve i18n messages.
   */
  public SelectionMacroEvenRating(final I18nResolver i18n)
  {
    super(i18n);
  }

  // ******************************** Overwrite *********************************

  @Override
  protected String getName()
  {
    // Part of the label key built in SelectionMacro.execute, so it must match the message keys for
    // these rating values.
    return "projectdoc-even-rating-macro";
  }
}
