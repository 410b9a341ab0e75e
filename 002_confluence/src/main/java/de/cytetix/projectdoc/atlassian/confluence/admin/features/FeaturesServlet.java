/*
 * Admin servlet whose GET and POST hooks both render the same Velocity page of feature
 * information. Neither hook reads anything from the request, so the two methods give identical
 * output.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.features;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.cytetix.projectdoc.atlassian.confluence.admin.AbstractAdminServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reports the features available in this Confluence instance.
 */
public class FeaturesServlet extends AbstractAdminServlet {
  private static final long serialVersionUID = 1L;

  public FeaturesServlet(final UserManager userManager,
      final LoginUriProvider loginUriProvider,
      final TemplateRenderer renderer) {
    super(userManager, loginUriProvider, renderer);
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
    // No context map is passed, so the template gets no values from this servlet. The content type
    // is set before getWriter so that the UTF-8 charset applies to the writer.
    renderer.render("de/cytetix/projectdoc/modules/features/features.vm",
        resp.getWriter());
  }

}
