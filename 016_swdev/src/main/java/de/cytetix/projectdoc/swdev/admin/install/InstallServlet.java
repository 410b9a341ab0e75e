/*
 * Renders one fixed template as an HTML page, the same for GET and POST, and ignores every request
 * parameter. The user manager and login URI provider only go to the admin base class, and the
 * renderer field from that class writes the page.
 */
package de.cytetix.projectdoc.swdev.admin.install;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.cytetix.projectdoc.atlassian.confluence.admin.AbstractAdminServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the administrator how to get started with the software development blueprints after the installation.
 */
public class InstallServlet extends AbstractAdminServlet
{
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  /**
   * Classpath location of the template. renderResponse passes no context map with it, so the
   * template gets no values from this servlet.
   */
  private static final String TEMPLATE =
      "de/cytetix/projectdoc/swdev/admin/install/install.vm";

  // ****************************** Initializers ******************************

  public InstallServlet(final UserManager userManager,
      final LoginUriProvider loginUriProvider, final TemplateRenderer renderer)
  {
    super(userManager, loginUriProvider, renderer);
  }

  // ********************************* Methods ********************************

  @Override
  protected void executeGet(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    // A GET only shows the page.
    renderResponse(response);
  }

  @Override
  protected void executePost(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    // A POST shows the same page as a GET and changes no state here.
    renderResponse(response);
  }

  private void renderResponse(final HttpServletResponse response)
      throws IOException
  {
    // Set before getWriter, because the servlet API ignores a charset set after the writer is
    // obtained, and the page would then not be written as UTF-8.
    response.setContentType("text/html;charset=utf-8");
    renderer.render(TEMPLATE, response.getWriter());
  }
}
