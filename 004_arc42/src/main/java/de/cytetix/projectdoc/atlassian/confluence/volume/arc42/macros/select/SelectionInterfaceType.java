package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.macros.select;

import com.atlassian.sal.api.message.I18nResolver;

import de.cytetix.projectdoc.atlassian.confluence.macros.properties.SelectionMacro;

/**
 * The implementation of the {@code pd-select} macro for
 * <q>interface-type</q> selections.
 */
public class SelectionInterfaceType extends SelectionMacro
{
  /**
   * The resolver is handed to the base macro, which uses it for localized labels.
   */
  public SelectionInterfaceType(final I18nResolver i18n)
  {
    super(i18n);
  }

  /**
   * This name selects which kind of selection the shared pd-select implementation serves; changing
   * it changes the option set the macro offers.
   */
  @Override
  protected String getName()
  {
    return "interface-type";
  }
}
