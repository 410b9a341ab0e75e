/*
 * Turns two i18n keys into a link. The doctype key supplies the link text, and the page title key
 * supplies a title that PageFinder searches in the console's delegate spaces. The found page's URL
 * path is then joined to the base URL.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.home;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlLink;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkCreator;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

final class DoctypePageHelper
{
  private final I18NBean i18n;

  private final PageFinder finder;

  private final String baseUrl;

  DoctypePageHelper(final I18NBean i18n, PageFinder finder, final String baseUrl)
  {
    this.i18n = i18n;
    this.finder = finder;
    this.baseUrl = baseUrl;
  }

  @Nullable
  HtmlLink createDoctypeHomepageLink(String doctypeKey, String pageTitleKey)
  {
    final String doctypeName = i18n.getText(doctypeKey);
    // A key counts as resolved only if its text is non-blank and differs from the key itself. Text
    // equal to the key is treated as having no translation.
    if (StringUtils.isNotBlank(doctypeName) && !doctypeName.equals(doctypeKey))
    {
      final String pageTitle = i18n.getText(pageTitleKey);

      if (StringUtils.isNotBlank(pageTitle) && !pageTitle.equals(pageTitleKey))
      {
        // The first delegate space holding a page with this title wins; see PageFinder.
        final Page page = finder.findPageInDelegateSpace(pageTitle);
        if (page != null)
        {
          final String urlPath = page.getUrlPath();
          final String url = LinkCreator.connect(baseUrl, urlPath);
          return new HtmlLink(doctypeName, url);
        }
      }
    }

    // Returns null when either key is unresolved or no page is found, so the caller can try
    // another title key.
    return null;
  }
}
