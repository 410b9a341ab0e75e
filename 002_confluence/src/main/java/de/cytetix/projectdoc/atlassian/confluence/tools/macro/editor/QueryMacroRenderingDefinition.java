/*
 * Supplies the placeholder for query-style macros and shows their select, where and sort-by
 * parameters. getImagePlaceholder writes those values from the macro's parameters into a URL under
 * IMAGE_PATH. When that URL is requested, createImage reads them back from the request, and a
 * DefaultMacroRenderingInstance draws one line for each non-empty value.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Defines the rendering of a proxy image for query macros. */
public class QueryMacroRenderingDefinition
    extends AbstractMacroRenderingDefinition
{
  // ********************************* Fields *********************************

  private static final ParameterDescriptor[] parameters =
      { ParameterDescriptor.create("select", true),
          ParameterDescriptor.create("where", true),
          ParameterDescriptor.create("sort-by", true) };

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  protected QueryMacroRenderingDefinition()
  {
    // The 255 by 18 size only bounds the temporary measuring image; the drawn image is sized to
    // its text.
    super(255, 18, RenderingUtils.createAsColor("0xFFFFFF"),
        RenderingUtils.createAsColor("0xAAAAAA"),
        RenderingUtils.createAsColor("0x000000"), RenderingUtils.createFont());
  }

  // ****************************** Inner Classes *****************************

  // ****************************** Inner Interfaces **************************

  // ****************************** Class Methods *****************************

  /**
   * Creates a rendering definition for a query macro.
   *
   * @return a definition for rendering a query macro.
   */
  public static QueryMacroRenderingDefinition create()
  {
    return new QueryMacroRenderingDefinition();
  }

  // ****************************** Instance Methods **************************

  @Override
  public BufferedImage createImage(final HttpServletRequest request)
  {
    // A new instance is built for each request, because the line count and sizes depend on that
    // request's values.
    final DefaultMacroRenderingInstance instance =
        DefaultMacroRenderingInstance.create(this, request, parameters);
    return instance.createImage(request);
  }

  @Override
  public ImagePlaceholder getImagePlaceholder(final String macroName,
      final Map<String, String> params, final ConversionContext conversionContext)
  {
    // 512 is only the starting capacity; the builder grows for longer queries.
    final StringBuilder buffer = new StringBuilder(512);

    // Example: macro projectdoc-display-table with select=Name and an empty where gives
    // IMAGE_PATH?macro=projectdoc-display-table&select=Name, since empty values are left out.
    buffer.append(IMAGE_PATH).append("?macro=")
        .append(EncodingUtils.encodeUrl(macroName));

    for (final ParameterDescriptor parameter : parameters)
    {
      parameter.appendToUrl(buffer, params);
    }

    return new DefaultImagePlaceholder(buffer.toString(), true, ImageDimensions.EMPTY);
  }

  // ********************************* Methods ********************************

}
