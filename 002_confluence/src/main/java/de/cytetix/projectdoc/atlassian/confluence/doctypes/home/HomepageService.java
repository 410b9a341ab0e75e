/*
 * Resolves a doctype name to an HtmlLink for its homepage. The two shorter overloads both end in
 * the three-argument one. That overload builds a PageFinder over the console's delegate spaces and
 * a DoctypePageHelper with the global base URL. It then tries the homepage title key first and the
 * index page title key second. If neither finds a page, it returns a link without URL whose text
 * is the translated doctype name, or the raw doctype.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.home;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlLink;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.apache.commons.lang3.StringUtils;

public class HomepageService implements DoctypeHomepageService
{
  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final SettingsManager settingsManager;

  private final ProjectdocUser user;

  public HomepageService(final SpaceManager spaceManager,
      PageManager pageManager, SettingsManager settingsManager,
      final ProjectdocUser user)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.settingsManager = settingsManager;

    this.user = user;
  }

  @Override
  public HtmlLink createDoctypeHomepageLink(String doctype,
      final ConversionContext conversionContext, SpaceAdminConsole console)
  {
    // The conversion context is ignored; the call behaves exactly like the two-argument overload.
    return createDoctypeHomepageLink(console, doctype);
  }

  @Override
  public HtmlLink createDoctypeHomepageLink(
      final SpaceAdminConsole console, String doctype)
  {
    // The I18NBean comes from the injected ProjectdocUser, so link texts and page titles are
    // translated through it.
    final I18NBean i18n = user.createI18n();
    return createDoctypeHomepageLink(console, i18n, doctype);
  }

  @Override
  public HtmlLink createDoctypeHomepageLink(final SpaceAdminConsole console,
      final I18NBean i18n, final String doctype)
  {
    // A new finder and helper are built per call because each is bound to the given console, i18n
    // and the current base URL.
    final PageFinder finder =
        new PageFinder(spaceManager, pageManager, console);
    final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

    final DoctypePageHelper helper =
        new DoctypePageHelper(i18n, finder, baseUrl);

    // For doctype "faq" the keys are "projectdoc.doctype.faq.home" for the homepage title and
    // "projectdoc.faq.template.title" for the doctype name.
    final String homepageKey = ProjectdocDoctype.getHomePageTitleKey(doctype);
    final String doctypeKey = ProjectdocDoctype.getDoctypeName(doctype);
    final HtmlLink homepage =
        helper.createDoctypeHomepageLink(doctypeKey, homepageKey);
    if (homepage != null)
    {
      return homepage;
    }

    // Second attempt: for "faq" the index title key is "projectdoc.content.faq.index.all.title",
    // with the same doctype name key.
    final String indexPageKey =
        ProjectdocDoctype.getIndexPageTitleKey(doctype);
    final HtmlLink indexPage =
        helper.createDoctypeHomepageLink(doctypeKey, indexPageKey);
    if (indexPage != null)
    {
      return indexPage;
    }

    // No page found: fall back to a link without URL
    final String doctypeName = i18n.getText(doctypeKey);
    // Same resolution rule as in DoctypePageHelper: text that is blank or equal to the key counts
    // as untranslated.
    if (StringUtils.isNotBlank(doctypeName) && !doctypeName.equals(doctypeKey))
    {
      return new HtmlLink(doctypeName);
    }

    // Last resort: the raw doctype string, e.g. "faq", becomes the link text.
    return new HtmlLink(doctype);
  }
}
