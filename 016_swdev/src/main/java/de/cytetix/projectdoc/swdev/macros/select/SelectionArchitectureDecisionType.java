/*
 * Selection macro whose only behaviour of its own is returning the name
 * projectdoc-architecture-decision-type; the I18nResolver and everything else are handled by
 * SelectionMacro.
 */
package de.cytetix.projectdoc.swdev.macros.select;

import com.atlassian.sal.api.message.I18nResolver;

import de.cytetix.projectdoc.atlassian.confluence.macros.properties.SelectionMacro;

public class SelectionArchitectureDecisionType extends SelectionMacro
{
  public SelectionArchitectureDecisionType(final I18nResolver i18n)
  {
    super(i18n);
  }

  @Override
  protected String getName()
  {
    return "projectdoc-architecture-decision-type";
  }

}
