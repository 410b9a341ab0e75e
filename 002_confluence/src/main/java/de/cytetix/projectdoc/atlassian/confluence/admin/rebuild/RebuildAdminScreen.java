/*
 * Helper object that Velocity templates use to produce the introduction and more-information
 * paragraphs of the page rebuild admin screen. init puts a fresh instance into a template context
 * under a fixed key. The template then calls intro and moreInfo; each builds one anchor with
 * createLinkHtml and inserts it as the single argument of a localized message. Both methods are
 * marked HtmlSafe, so the returned markup is not escaped a second time.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.rebuild;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

/**
 * The header on the admin screen for the whole page rebuild task.
 */
public final class RebuildAdminScreen {
  /**
   * Name under which the template context exposes the instance.
   */
  private static final String KEY = "projectdocRebuildAdminScreen";

  /**
   * Path appended to the localized short-link base in moreInfo.
   */
  private static final String SHORT_URL_HELP = "/9QDvCQ";
  private final SettingsManager settingsManager;

  private final I18nResolver i18nResolver;

  private RebuildAdminScreen(final SettingsManager settingsManager,
      final I18nResolver i18nResolver) {
    this.settingsManager = settingsManager;
    this.i18nResolver = i18nResolver;
  }

  /**
   * The constructor is private, so this is the only way to create an instance; an entry already
   * under KEY in the map is replaced.
   */
  public static void init(final Map<String, Object> context,
      final SettingsManager settingsManager, final I18nResolver i18nResolver) {
    final RebuildAdminScreen newInstance =
        new RebuildAdminScreen(settingsManager, i18nResolver);
    context.put(KEY, newInstance);
  }

  @HtmlSafe
  public String intro() {
    // The link is built from the configured global base URL, not from the current request.
    final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
    final String link = baseUrl + "/admin/search-indexes.action";
    final String linkHtml =
        createLinkHtml(link, "projectdoc.rebuild.label.content-indexing-link");
    return i18nResolver.getText("projectdoc.rebuild.text.intro",
        new Serializable[] {linkHtml});
  }

  @HtmlSafe
  public String moreInfo() {
    // Unlike intro, the link base comes from the message bundle rather than the global settings.
    final String baseUrl = i18nResolver.getText("projectdoc.url.tiny");
    final String link = baseUrl + SHORT_URL_HELP;
    final String linkHtml = createLinkHtml(link,
        "projectdoc.rebuild.label.projectdoc-manual-rebuild-link");
    return i18nResolver.getText("projectdoc.rebuild.text.more-info",
        new Serializable[] {linkHtml});
  }

  private String createLinkHtml(final String link, final String labelKey) {
    // The link is first validated into a URI. Its ASCII form and the localized label then go
    // through the attribute and body encoders before being joined into the anchor.
    final URI uri = LinkValidator.create(link);
    final String label = i18nResolver.getText(labelKey);
    return "<a href=\""
        + EncodingUtils.encodeHtmlAttributeValue(uri.toASCIIString()) + "\">"
        + EncodingUtils.htmlEncode(label) + "</a>";
  }
}
