/*
 * Selection macro named projectdoc-user-type and otherwise identical to SelectionMacro, to which
 * the I18nResolver is forwarded at construction.
 */
package de.cytetix.projectdoc.swdev.macros.select;

import com.atlassian.sal.api.message.I18nResolver;

import de.cytetix.projectdoc.atlassian.confluence.macros.properties.SelectionMacro;

public class SelectionMacroUserType
    extends SelectionMacro
{
  public SelectionMacroUserType(final I18nResolver i18n)
  {
    super(i18n);
  }

  @Override
  protected String getName()
  {
    return "projectdoc-user-type";
  }

}
