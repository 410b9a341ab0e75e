/*
 * Serves the projectdoc reindex admin page through the shared admin servlet base. GET only renders
 * the Velocity template; POST with run=reindex first reindexes with an empty configuration, which
 * names itself as covering all spaces, and then renders the same template. The reindex runs inside
 * the request thread through Reindexer.reindexSpace rather than as a long-running task, so the
 * response is sent only after it returns.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.reindex;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.cytetix.projectdoc.atlassian.confluence.admin.AbstractAdminServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Proxy servlet to control reindexing of projectdoc documents.
 *
 */
public class ReindexServlet
    extends AbstractAdminServlet
{
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  private final Reindexer reindexer;

  // ***************************** Initialization *****************************

  public ReindexServlet(final UserManager userManager,
      final LoginUriProvider loginUriProvider,
      final TemplateRenderer renderer, final Reindexer reindexer)
  {
    super(userManager, loginUriProvider, renderer);
    this.reindexer = reindexer;
  }

  // ************************* Overriding Behaviour ***************************

  @Override
  protected void executeGet(final HttpServletRequest req,
      final HttpServletResponse resp) throws IOException, ServletException
  {
    renderResponse(resp);
  }

  @Override
  protected void executePost(final HttpServletRequest req,
      final HttpServletResponse resp) throws IOException, ServletException
  {
    if (isRequested(req, "reindex"))
    {
      // No keys or page ids are set, so getSpaceKeys and getPageIds return empty values and the
      // config's name reads all spaces.
      final ReindexConfig config = ReindexConfig.Builder.a().build();
      final ReindexContext context = new ReindexContext(config);
      reindexer.reindexSpace(context);
    }

    // The same page is rendered whether or not a reindex ran; any other run value is ignored.
    renderResponse(resp);
  }

  private boolean isRequested(final HttpServletRequest req,
      final String command)
  {
    // Calling equals on the command means a missing run parameter compares as false instead of
    // failing.
    final String requested = req.getParameter("run");
    return command.equals(requested);
  }

  // **************************** Business Methods ****************************

  private void renderResponse(final HttpServletResponse resp)
      throws IOException
  {
    // The content type is set before getWriter so that the writer uses UTF-8.
    resp.setContentType("text/html;charset=utf-8");
    renderer.render("de/cytetix/projectdoc/admin/reindex.vm",
        resp.getWriter());
  }
}
