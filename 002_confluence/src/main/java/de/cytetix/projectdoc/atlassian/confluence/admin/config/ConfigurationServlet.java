package de.cytetix.projectdoc.atlassian.confluence.admin.config;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.cytetix.projectdoc.atlassian.confluence.admin.AbstractAdminServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides general plug-in configuration settings.
 */
public class ConfigurationServlet extends AbstractAdminServlet
{
  // ********************************* Fields *********************************

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 1L;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   *
   * @param userManager saves a reference to the user manager.
   * @param loginUriProvider saves a reference to the login URI provider.
   * @param renderer the service to render templates.
   */
  public ConfigurationServlet(final UserManager userManager,
      final LoginUriProvider loginUriProvider,
      final TemplateRenderer renderer)
  {
    // Access checks and the request split into GET and POST are handled by the base servlet.
    super(userManager, loginUriProvider, renderer);
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  @Override
  protected void executeGet(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    renderResponse(response);
  }

  /**
   * POST renders the same view as GET; no submitted form values are read or stored here.
   */
  @Override
  protected void executePost(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    renderResponse(response);
  }

  private void renderResponse(final HttpServletResponse response)
      throws IOException
  {
    // The content type and charset must be set before getWriter is called, or the writer may use a
    // different encoding.
    response.setContentType("text/html;charset=utf-8");
    // The template is rendered without a context map, so it gets no values from this servlet.
    renderer.render("de/cytetix/projectdoc/admin/configuration.vm",
        response.getWriter());
  }
}
