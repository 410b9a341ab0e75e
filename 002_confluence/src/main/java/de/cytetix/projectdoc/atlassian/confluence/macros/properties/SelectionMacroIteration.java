/*
 * Extends the selection macro for iteration values. A fixed table maps each known iteration name
 * to a font, background and border color. These colors feed both the editor placeholder image URL
 * and the data attributes on the rendered lozenge span. Values missing from the table still render
 * as a label, but they get no placeholder and no color attributes.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.properties;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.renderer.v2.macro.ResourceAware;
import com.atlassian.sal.api.message.I18nResolver;

import de.cytetix.projectdoc.atlassian.confluence.util.HtmlColors;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Renders the value of the iteration selection and provides an image
 * representation for the editor.
 */
public class SelectionMacroIteration extends SelectionMacro
    implements EditorImagePlaceholder, ResourceAware
{
  // ****************************** Inner Classes *******************************

  public static class Iteration
  {
    /**
     * An immutable color triple for one iteration; the hex getters derive the URL and attribute
     * values from these colors.
     */
    private final String name;
    private final Color fontColor;
    private final Color backgroundColor;
    private final Color borderColor;

    public Iteration(final String name, final Color fontColor,
        final Color backgroundColor, final Color borderColor)
    {
      this.name = name;
      this.fontColor = fontColor;
      this.backgroundColor = backgroundColor;
      this.borderColor = borderColor;
    }

    public String getName()
    {
      return name;
    }

    public Color getFontColor()
    {
      return fontColor;
    }

    public String getFontColorAsHex()
    {
      return convertRGBtoHex(fontColor.getRGB());
    }

    public Color getBackgroundColor()
    {
      return backgroundColor;
    }

    public String getBackgroundColorAsHex()
    {
      return convertRGBtoHex(backgroundColor.getRGB());
    }

    public Color getBorderColor()
    {
      return borderColor;
    }

    public String getBorderColorAsHex()
    {
      return convertRGBtoHex(borderColor.getRGB());
    }

    protected String convertRGBtoHex(final int rgb)
    {
      // getRGB packs alpha into the top byte, so an opaque color gives eight hex digits, and
      // dropping the first two leaves RRGGBB. For example, opaque white 0xFFFFFFFF gives
      // "ffffffff" and then "ffffff".
      return Integer.toHexString(rgb).substring(2);
    }
  }

  // ********************************** Fields **********************************

  public static final String MACRO_NAME = "projectdoc-iteration";

  /**
   * The servlet path the placeholder URL is built on; the query string names the macro, the text
   * and the three colors.
   */
  private static final String IMAGE_PATH = "/plugins/servlet/projectdoc/imageServlet.png";

  /**
   * Keys are the exact, case-sensitive parameter values that get colors and a placeholder.
   */
  public static final Map<String, Iteration> ITERATION_MAP;

  static
  {
    final Map<String, Iteration> itMap = new HashMap<String, Iteration>();
    itMap.put("facade",
        new Iteration("facade", HtmlColors.WHITE, HtmlColors.RED,
            HtmlColors.BLACK));
    itMap.put("filled",
        new Iteration("filled", HtmlColors.WHITE, HtmlColors.DARK_ORANGE,
            HtmlColors.BLACK));
    itMap.put("focused",
        new Iteration("focused", HtmlColors.WHITE, HtmlColors.PURPLE,
            HtmlColors.BLACK));
    itMap.put("finished",
        new Iteration("finished", HtmlColors.WHITE, HtmlColors.NAVY,
            HtmlColors.BLACK));
    itMap.put("released",
        new Iteration("released", HtmlColors.WHITE, HtmlColors.LAWNGREEN,
            HtmlColors.BLACK));
    itMap.put("production",
        new Iteration("production", HtmlColors.WHITE, HtmlColors.DARK_GREEN,
            HtmlColors.BLACK));
    itMap.put("deprecated",
        new Iteration("deprecated", HtmlColors.BLACK, HtmlColors.DARK_ORANGE,
            HtmlColors.BLACK));
    itMap.put("removed",
        new Iteration("removed", HtmlColors.WHITE, HtmlColors.DARK_RED,
            HtmlColors.BLACK));

    // Wrapped as unmodifiable so the shared static table cannot change after class initialization.
    ITERATION_MAP = Collections.unmodifiableMap(itMap);
  }

  // ****************************** Initialization ******************************

  /**
   * Default constructor.
   * 
   * @param i18n
   *          the I18nResolver in order to communicate with the infrastructure to
   *          resolve i18n messages.
   */
  public SelectionMacroIteration(final I18nResolver i18n)
  {
    super(i18n);
  }

  // ******************************** Overwrite *********************************

  @Override
  protected String getName()
  {
    return MACRO_NAME;
  }

  /**
   * Returns null, and so no image placeholder, when the value is blank or not in the table.
   */
  @Override
  public ImagePlaceholder getImagePlaceholder(Map<String, String> params,
      ConversionContext ctx)
  {
    final String text = params.get("value");
    if (StringUtils.isBlank(text))
    {
      return null;
    }

    // Trimmed before lookup here, so " released " still finds its entry.
    final String iterationText = text.trim();
    final Iteration iteration = ITERATION_MAP.get(iterationText);
    if (iteration == null)
    {
      return null;
    }
    // For released, this yields name and text set to released, and the three colors as six-digit
    // hex without '#'. The image has a fixed size of 88 by 18.
    return new DefaultImagePlaceholder(IMAGE_PATH + "?macro=" + MACRO_NAME + "&name="
        + iterationText + "&text=" + iterationText + "&fontColor="
        + iteration.getFontColorAsHex() + "&backgroundColor="
        + iteration.getBackgroundColorAsHex() + "&borderColor="
        + iteration.getBorderColorAsHex(), true, new ImageDimensions(88, 18));
  }

  /**
   * Replaces the base span with a lozenge whose class suffix is the escaped value; the entity id
   * is written before the class here.
   */
  @Override
  protected void surroundWithSpanBegin(Map<String, String> parameters,
      String body, ConversionContext conversionContext, StringBuilder buffer,
      final String iterationText)
  {
    buffer.append("<span");
    appendEntityId(buffer, conversionContext);
    buffer.append(" class='aui-lozenge");
    buffer.append(" aui-lozenge-pd-iteration-")
        .append(StringUtils.replace(StringEscapeUtils.escapeHtml4(iterationText), "'", "&#39;"))
        .append("' ");

    // Looked up as given, without trimming, unlike the placeholder lookup.
    final Iteration iteration = ITERATION_MAP.get(iterationText);
    if (iteration != null)
    {
      // Colors here carry a leading '#', unlike the same colors in the placeholder URL.
      appendTag(buffer, "data-scroll-office-fontColor",
          "#" + iteration.getFontColorAsHex());
      appendTag(buffer, "data-scroll-office-backgroundColor",
          "#" + iteration.getBackgroundColorAsHex());
      appendTag(buffer, "data-scroll-office-borderColor",
          "#" + iteration.getBorderColorAsHex());
    }

    // Closes only the start tag; the base execute appends the label and the closing span.
    buffer.append(" >");
  }

  @Override
  protected String getDefaultValue()
  {
    // Used when the value parameter is absent, so a missing value renders as facade with its
    // colors.
    return "facade";
  }

  /**
   * No resource path is kept: the getter returns an empty string and the setter discards its
   * argument.
   */
  @Override
  public String getResourcePath()
  {
    return "";
  }

  @Override
  public void setResourcePath(String resourcePath)
  {
    // ignore
  }

}
