/*
 * Selection macro that reports communication-type as its name; unlike its siblings, this name
 * carries no projectdoc- prefix. All other behaviour is inherited.
 */
package de.cytetix.projectdoc.swdev.macros.select;

import com.atlassian.sal.api.message.I18nResolver;

import de.cytetix.projectdoc.atlassian.confluence.macros.properties.SelectionMacro;

public class SelectionCommunicationType extends SelectionMacro
{
  public SelectionCommunicationType(final I18nResolver i18n)
  {
    super(i18n);
  }

  @Override
  protected String getName()
  {
    return "communication-type";
  }

}
