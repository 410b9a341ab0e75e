/*
 * Admin servlet that shows the page rebuild screen. Both GET and POST build a new context map, put
 * a RebuildAdminScreen helper into it, add an element identifier chosen by the running Confluence
 * version, and render the rebuild template to the response. Nothing is read from the request, so
 * both methods produce the same page. The settings manager and i18n resolver are only passed
 * through to the helper; the application properties are used only to read the version.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.rebuild;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import de.cytetix.projectdoc.atlassian.confluence.admin.AbstractAdminServlet;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.ApplicationUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.Version;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Offers a screen to rebuild the whole projectdoc system.
 */
public class RebuildServlet extends AbstractAdminServlet {
  private static final long serialVersionUID = 1L;

  private static final String TEMPLATE_PATH =
      "de/cytetix/projectdoc/modules/rebuild/rebuild.vm";

  private final ApplicationProperties applicationProperties;
  private final SettingsManager settingsManager;
  private final I18nResolver i18nResolver;

  public RebuildServlet(final UserManager userManager,
      final LoginUriProvider loginUriProvider,
      final TemplateRenderer renderer,
      final ApplicationProperties applicationProperties,
      final SettingsManager settingsManager, final I18nResolver i18nResolver) {
    super(userManager, loginUriProvider, renderer);
    this.applicationProperties = applicationProperties;
    this.settingsManager = settingsManager;
    this.i18nResolver = i18nResolver;
  }

  @Override
  protected void executeGet(final HttpServletRequest req,
      final HttpServletResponse resp) throws IOException, ServletException {
    renderResponse(resp);
  }

  @Override
  protected void executePost(final HttpServletRequest req,
      final HttpServletResponse resp) throws IOException, ServletException {
    renderResponse(resp);
  }

  private void renderResponse(final HttpServletResponse resp)
      throws IOException {
    resp.setContentType("text/html;charset=utf-8");

    // A new map per request, so the helper and identifier built for one request are never shared
    // with another.
    final Map<String, Object> context = Maps.newHashMap();
    RebuildAdminScreen.init(context, settingsManager, i18nResolver);
    provideIdentifierForVersion(context);
    renderer.render(TEMPLATE_PATH, context, resp.getWriter());
  }

  private void provideIdentifierForVersion(final Map<String, Object> context) {
    final Version appVersion =
        ApplicationUtils.getAppVersion(applicationProperties);
    // When isAtLeastMatching(7, 7) holds, the suffix is 1, otherwise 2. The template therefore
    // receives either projectdoc-admin-rebuild-services-1 or projectdoc-admin-rebuild-services-2,
    // depending only on the application version.
    final String id = "projectdoc-admin-rebuild-services-"
        + (appVersion.isAtLeastMatching(7, 7) ? "1" : "2");
    // Key under which the template looks up the chosen identifier.
    context.put("projectdoc-admin-rebuild-services-id", id);
  }

}
