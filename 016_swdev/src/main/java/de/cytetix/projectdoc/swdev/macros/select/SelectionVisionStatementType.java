/*
 * Although the class name speaks of vision statements, getName returns
 * projectdoc-project-vision-type; the I18nResolver is simply forwarded to SelectionMacro.
 */
package de.cytetix.projectdoc.swdev.macros.select;

import com.atlassian.sal.api.message.I18nResolver;

import de.cytetix.projectdoc.atlassian.confluence.macros.properties.SelectionMacro;

public class SelectionVisionStatementType extends SelectionMacro
{
  public SelectionVisionStatementType(final I18nResolver i18n)
  {
    super(i18n);
  }

  @Override
  protected String getName()
  {
    return "projectdoc-project-vision-type";
  }

}
