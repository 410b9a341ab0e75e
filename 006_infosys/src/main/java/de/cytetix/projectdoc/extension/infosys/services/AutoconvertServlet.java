package de.cytetix.projectdoc.extension.infosys.services;

import de.cytetix.projectdoc.extension.infosys.autoconvert.AutoconvertService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that converts a URL into the appropriate extension macro markup,
 * returned as JSON. Responds with status 404 if the URL cannot be converted.
 */
public class AutoconvertServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  private AutoconvertService autoconvertService;

  public AutoconvertServlet(AutoconvertService autoconvertService)
  {
    this.autoconvertService = autoconvertService;
  }

  @Override
  protected void doGet(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException
  {
    // Either parameter may be null here. It is passed on unchecked to the service.
    final String spaceKey = request.getParameter("spaceKey");
    final String url = request.getParameter("url");

    final String json = autoconvertService.autoconvertUrl(spaceKey, url);
    // A null result means the URL could not be converted, which gives a 404 with no body.
    if (json != null)
    {
      response.getWriter().print(json);
      // The status is set after the body is written. It holds only if the response has not yet
      // been committed.
      response.setStatus(200);
    }
    else
    {
      response.setStatus(404);
    }
  }
}
