/*
 * Declares three overloads that build a link to a doctype's homepage. They differ in whether a
 * conversion context, an I18NBean or neither is passed along with the space console;
 * HomepageService below implements all three.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.home;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlLink;

public interface DoctypeHomepageService
{
  public HtmlLink createDoctypeHomepageLink(String doctype,
      final ConversionContext conversionContext, SpaceAdminConsole console);

  public HtmlLink createDoctypeHomepageLink(final SpaceAdminConsole console,
      final I18NBean i18n, final String doctype);

  public HtmlLink createDoctypeHomepageLink(final SpaceAdminConsole console,
      String doctype);

}
