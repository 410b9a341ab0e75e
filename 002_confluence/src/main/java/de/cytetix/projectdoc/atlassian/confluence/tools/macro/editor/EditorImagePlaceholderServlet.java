/*
 * Serves PNG placeholder images for projectdoc macros in the editor. init registers one shared
 * QueryMacroRenderingDefinition under each supported macro name. doGet looks up the definition by
 * the request's macro parameter and streams the image it draws from the other request parameters.
 * A request that names no registered macro gets a 404 and no image.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an image with the name of a macro to embed in the macro browser.
 */
public class EditorImagePlaceholderServlet
    extends HttpServlet
{
  // ********************************* Fields *********************************

  /** The generated serial version UID. */
  private static final long serialVersionUID = 1L;

  /** The logger. */
  private static final Logger LOG =
      LoggerFactory.getLogger(EditorImagePlaceholderServlet.class);

  // ****************************** Initializer *******************************

  // ****************************** Inner Classes *****************************

  // ****************************** Constructors ******************************

  // ****************************** Instance Methods **************************

  private final Map<String, MacroRenderingDefinition> definitions =
      new HashMap<String, MacroRenderingDefinition>();

  // ********************************* Methods ********************************

  protected EditorImagePlaceholderServlet()
  {
  }

  @Override
  public void init() throws ServletException
  {
    super.init();
    // One instance serves all thirteen names. It holds only its sizes, colors and font, so every
    // request shares it. The map is filled here and only read afterwards.
    final QueryMacroRenderingDefinition queryMacroRenderingDefinition =
        QueryMacroRenderingDefinition.create();
    definitions.put("projectdoc-display-table",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-display-list",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-tour-by-property-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-display-template-list",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-tasks-report-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-section-index-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-index-entries-table-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-transclude-documents-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-index-card-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-aspect-sections-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-transclusion-ref-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-section-compiler-by-reference-macro",
        queryMacroRenderingDefinition);
    definitions.put("projectdoc-transclusion-macro",
        queryMacroRenderingDefinition);
  }

  @Override
  public void doGet(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Image requested." + LoggingUtils.getCytetixStackTrace());
    }

    // A missing or unknown macro parameter yields null, because no null key is stored.
    final MacroRenderingDefinition definition =
        createRenderingDefinition(request);
    if (definition == null)
    {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // The definition reads its own parameters from the request; for query macros these are select,
    // where and sort-by.
    final BufferedImage image = definition.createImage(request);

    // The content type is set before the output stream is obtained and written to.
    response.setContentType("image/png");

    ImageIO.write(image, "png", response.getOutputStream());

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Image ({}x{}) successfully created.",
          Integer.valueOf(image.getHeight()), Integer.valueOf(image.getWidth()));
    }
  }

  /**
   * A plain map lookup, so the macro name must match a registered key exactly, case included.
   */
  private MacroRenderingDefinition createRenderingDefinition(
      final HttpServletRequest request)
  {
    final String macroName = request.getParameter("macro");
    return definitions.get(macroName);
  }

}
