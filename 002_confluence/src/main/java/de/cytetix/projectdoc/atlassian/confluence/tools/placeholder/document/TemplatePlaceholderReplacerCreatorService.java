/*
 * Contract for obtaining a TemplatePlaceholderReplacer bound to a conversion context, optionally
 * with a given space admin console and I18NBean; TemplatePlaceholderReplacerCreator implements it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

public interface TemplatePlaceholderReplacerCreatorService
{
  TemplatePlaceholderReplacer createTemplateReplacer(ConversionContext conversionContext);
  TemplatePlaceholderReplacer createTemplateReplacer(ConversionContext conversionContext, SpaceAdminConsole console, I18NBean i18n);
  TemplatePlaceholderReplacer createTemplateReplacer(ConversionContext conversionContext, SpaceAdminConsole console);
}
