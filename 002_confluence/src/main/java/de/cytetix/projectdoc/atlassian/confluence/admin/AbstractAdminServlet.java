/*
 * Gates both GET and POST so that a subclass's executeGet or executePost runs only for a logged-in
 * system administrator. Any other request, anonymous ones included, is redirected to the login
 * URI. That URI carries the full current URL with its query string, so the user comes back to the
 * same screen after logging in. The template renderer is only stored here and is left to
 * subclasses to use.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the administration screens: only system administrators get the screen, everyone else
 * is redirected to the login page and returns to the screen after logging in.
 */
public abstract class AbstractAdminServlet extends HttpServlet
{
  // ********************************* Fields *********************************

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Transient because HttpServlet is Serializable and the injected services are not part of the
   * servlet's serialized state.
   */
  private final transient UserManager userManager;

  private final transient LoginUriProvider loginUriProvider;

  /**
   * The service to render the screen's templates.
   */
  protected final transient TemplateRenderer renderer;

  // ****************************** Initializers ******************************

  protected AbstractAdminServlet(final UserManager userManager,
      final LoginUriProvider loginUriProvider, final TemplateRenderer renderer)
  {
    this.userManager = userManager;
    this.loginUriProvider = loginUriProvider;
    this.renderer = renderer;
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  @Override
  protected void doGet(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    // The same check guards POST below, so a subclass never needs its own permission test.
    if (isSystemAdmin(request))
    {
      executeGet(request, response);
    }
    else
    {
      redirectToLogin(request, response);
    }
  }

  @Override
  protected void doPost(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    if (isSystemAdmin(request))
    {
      executePost(request, response);
    }
    else
    {
      redirectToLogin(request, response);
    }
  }

  /**
   * Serves a GET request of a system administrator.
   */
  protected abstract void executeGet(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException;

  /**
   * Serves a POST request of a system administrator.
   */
  protected abstract void executePost(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException;

  // --- support --------------------------------------------------------------

  private boolean isSystemAdmin(final HttpServletRequest request)
  {
    final UserKey userKey = userManager.getRemoteUserKey(request);
    // Anonymous requests yield no user key; checking for null first means isSystemAdmin is only
    // ever asked about an actual user.
    return userKey != null && userManager.isSystemAdmin(userKey);
  }

  private void redirectToLogin(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException
  {
    // The login URI wraps the original request URI, so the login page can send the user back
    // afterwards.
    response.sendRedirect(
        loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
  }

  private static URI getUri(final HttpServletRequest request)
  {
    // Appending the query string keeps the request's parameters in the return URI; for example a
    // request to /admin/config?tab=2 returns to /admin/config?tab=2 and not just /admin/config.
    final StringBuffer builder = request.getRequestURL();
    if (request.getQueryString() != null)
    {
      builder.append('?').append(request.getQueryString());
    }
    // URI.create throws IllegalArgumentException if the rebuilt URL is not valid URI syntax.
    return URI.create(builder.toString());
  }
}
