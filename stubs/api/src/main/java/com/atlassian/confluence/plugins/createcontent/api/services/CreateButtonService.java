/* Stand-in for Confluence's CreateButtonService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.services;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.ModuleCompleteKey;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders the button that creates a page with a blueprint: a form posting to the host's
 * <code>/create-from-blueprint</code> with the blueprint's module key, the space key and the title.
 */
public class CreateButtonService
{
  private final I18NBeanFactory i18nBeanFactory;

  private final LocaleManager localeManager;

  private final ContentBlueprintManager contentBlueprintManager;

  public CreateButtonService(final I18NBeanFactory i18nBeanFactory,
      final LocaleManager localeManager, final ContentBlueprintManager contentBlueprintManager)
  {
    this.i18nBeanFactory = i18nBeanFactory;
    this.localeManager = localeManager;
    this.contentBlueprintManager = contentBlueprintManager;
  }

  /**
   * @param contentBlueprintId not used: the blueprint is named by its module key.
   * @param buttonLabelKey the i18n key of the button's label.
   * @param newPageTitle the title of the page to create, or <code>null</code>.
   * @return the HTML of the button.
   * @throws IllegalArgumentException if no blueprint has the module key.
   */
  public String renderBlueprintButton(final Space space, final String contentBlueprintId,
      final String blueprintModuleCompleteKey, final String buttonLabelKey,
      final String newPageTitle)
  {
    if (contentBlueprintManager.getPluginBlueprint(
        new ModuleCompleteKey(blueprintModuleCompleteKey)) == null)
    {
      throw new IllegalArgumentException("Unknown blueprint: " + blueprintModuleCompleteKey);
    }
    final String label = i18nBeanFactory.getI18NBean(localeManager.getSiteDefaultLocale())
        .getText(buttonLabelKey);
    final StringBuilder action = new StringBuilder("/create-from-blueprint?blueprint=")
        .append(encode(blueprintModuleCompleteKey)).append("&spaceKey=")
        .append(encode(space.getKey()));
    if (newPageTitle != null)
    {
      action.append("&title=").append(encode(newPageTitle));
    }
    return "<form class=\"create-from-template\" method=\"post\" action=\""
        + StringEscapeUtils.escapeXml10(action.toString())
        + "\"><button type=\"submit\" class=\"aui-button create-from-template-button\">"
        + StringEscapeUtils.escapeXml10(label) + "</button></form>";
  }

  private static String encode(final String value)
  {
    try
    {
      return URLEncoder.encode(value, "UTF-8");
    }
    catch (final UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
