/* Stand-in for Confluence's PageTemplateManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the global page templates in memory and fills templates in for the
 * current user.
 */
public class PageTemplateManager
{
  // ******************************** Constants *******************************

  private static final Pattern I18N_ELEMENT =
      Pattern.compile("<at:i18n\\s+at:key=\"([^\"]*)\"\\s*/>");

  // ********************************* Fields *********************************

  private final I18NBeanFactory i18nBeanFactory;

  private final LocaleManager localeManager;

  private final Map<String, PageTemplate> globalTemplates = new LinkedHashMap<>();

  // ****************************** Initializers ******************************

  public PageTemplateManager(final I18NBeanFactory i18nBeanFactory,
      final LocaleManager localeManager)
  {
    this.i18nBeanFactory = i18nBeanFactory;
    this.localeManager = localeManager;
  }

  // ********************************* Methods ********************************

  /**
   * Returns the global template with the name, or {@code null}.
   */
  public synchronized PageTemplate getGlobalPageTemplate(final String name)
  {
    return globalTemplates.get(name);
  }

  /**
   * Returns the content of the template with each {@code <at:i18n at:key>}
   * element replaced by its text in the current user's locale. Template
   * variables ({@code <at:var>}) stay for the editor: this host fills none in,
   * so the list of variables is not read.
   */
  public String insertVariables(final PageTemplate template,
      final List<?> variables)
  {
    final I18NBean i18n = i18nBeanFactory.getI18NBean(
        localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
    final Matcher matcher = I18N_ELEMENT.matcher(template.getContent());
    final StringBuffer buffer = new StringBuffer();
    while (matcher.find())
    {
      final String text = StringEscapeUtils.escapeXml10(i18n.getText(matcher.group(1)));
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(text));
    }
    matcher.appendTail(buffer);
    return buffer.toString();
  }
}
