package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the tooltip rendering for Projectdoc macros.
 */
public final class TooltipHelper
{
  // ********************************* Constants *******************************

  /**
   * The parameter to set the tooltip to be used instead of the document's
   * short description.
   */
  public static final String PARAM_TOOLTIP = "tooltip";

  // **************************** Attributes and Constants *********************

  /**
   * Access to the resource bundle for internationalization (I18N).
   */
  private final I18NBean i18n;

  /**
   * Renders the fragments.
   */
  private final FragmentRenderer renderer;

  // ******************************** Constructors ****************************

  /**
   * Constructor.
   *
   * @param i18n access to the resource bundle for internationalization (I18N).
   * @param renderer renders the fragments.
   */
  public TooltipHelper(final I18NBean i18n, final FragmentRenderer renderer)
  {
    this.i18n = i18n;
    this.renderer = renderer;
  }

  /**
   * Alternate constructor to render an existing tooltip.
   *
   * @param renderer renders the fragments.
   */
  private TooltipHelper(final FragmentRenderer renderer)
  {
    // Without an I18N bean, the overloads that look up the short-description property name would
    // fail; this instance may only be used with an explicit property name.
    this.i18n = null;
    this.renderer = renderer;
  }

  // ********************************** Inner Class ****************************

  private enum Control
  {
    PREPEND, APPEND, NONE
  }

  /**
   * A buffer for the main content and for additional elements, such as
   * JavaScript.
   */
  public static final class Buffer implements Appendable
  {

    /**
     * The main buffer is owned by the caller and is changed in place, including by prepending.
     */
    private final StringBuilder mainBuffer;
    private final StringBuilder additionalElementsBuffer;
    private final Control control;

    private Buffer(final StringBuilder mainBuffer, final Control control)
    {
      this.mainBuffer = mainBuffer;
      this.additionalElementsBuffer = new StringBuilder(512);
      this.control = control;
    }

    public static Buffer appender(final StringBuilder mainBuffer)
    {
      return new Buffer(mainBuffer, Control.APPEND);
    }

    public static Buffer prepender(final StringBuilder mainBuffer)
    {
      return new Buffer(mainBuffer, Control.PREPEND);
    }

    public static Buffer none(final StringBuilder mainBuffer)
    {
      return new Buffer(mainBuffer, Control.NONE);
    }

    @Override
    public Appendable append(CharSequence csq)
    {
      return mainBuffer.append(csq);
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end)
    {
      return mainBuffer.append(csq, start, end);
    }

    @Override
    public Appendable append(char c)
    {
      return mainBuffer.append(c);
    }

    public Appendable appendAdditionalElement(CharSequence csq)
    {
      return additionalElementsBuffer.append(csq);
    }

    public void autoAddAdditionalBuffer()
    {
      // An empty additional buffer leaves the main buffer untouched whatever the control mode.
      if (additionalElementsBuffer.length() > 0)
      {
        switch (control)
        {
        case PREPEND:
          prependAdditionalBuffer();
          break;
        case APPEND:
          mainBuffer.append(additionalElementsBuffer);
          break;
        // NONE leaves the additional elements in this buffer, and the caller is expected to place
        // them.
        default:
          break;
        }
      }
    }

    /**
     * Prepends the additional buffer to the main buffer.
     */
    private void prependAdditionalBuffer()
    {
      final StringBuilder newBuffer =
          new StringBuilder(mainBuffer.length()
              + additionalElementsBuffer.length());
      newBuffer.append(additionalElementsBuffer).append(mainBuffer);

      // The builder is cleared and refilled in place instead of replaced, so that the caller's
      // reference sees the result.
      mainBuffer.setLength(0);
      mainBuffer.append(newBuffer);
    }
  }

  // ********************************* Methods *********************************

  /**
   * Retrieves the tooltip for the given document.
   *
   * @param document the document that holds the tooltip.
   * @param conversionContext the context of the current page conversion.
   * @return the tooltip for rendering.
   */
  public String renderTooltip(final ProjectdocPropertiesDocumentFacade document,
      final ConversionContext conversionContext)
  {
    return renderTooltip(document.getProjectdocDocument(), conversionContext);
  }

  /**
   * Retrieves the tooltip for the given document.
   *
   * @param document the document that holds the tooltip.
   * @param context the context of the current page conversion.
   * @return the tooltip for rendering.
   */
  public String renderTooltip(final ProjectdocDocument document,
      final ConversionContext context)
  {
    // The property is looked up by its localized label, so the lookup follows the current I18N
    // locale.
    final String propertyName =
        i18n.getText("projectdoc.doctype.common.shortDescription");
    return renderTooltip(document, context, propertyName);
  }

  /**
   * Retrieves the tooltip for the given document.
   *
   * @param document the document that holds the tooltip.
   * @param conversionContext the context of the current page conversion.
   * @param tooltipPropertyName the name of the property to use for the tooltip.
   * @return the tooltip for rendering.
   */
  public String renderTooltip(final ProjectdocPropertiesDocumentFacade document,
      final ConversionContext conversionContext,
      final String tooltipPropertyName)
  {
    return renderTooltip(document.getProjectdocDocument(),
        conversionContext, tooltipPropertyName);
  }

  /**
   * Retrieves the tooltip for the given document.
   *
   * @param document the document that holds the tooltip.
   * @param conversionContext the context for the current page conversion.
   * @param propertyName the name of the property to retrieve and render.
   * @return the tooltip for rendering.
   */
  public String renderTooltip(final ProjectdocDocument document,
      final ConversionContext conversionContext, final String propertyName)
  {
    final DocumentProperty property = document.getProperty(propertyName);
    if (property != null)
    {
      // Rendering stores its result on the property itself, so the document is changed as a side
      // effect.
      property.renderAndSet(conversionContext, renderer);
      final String tooltip = property.getRenderedValue();
      return tooltip;
    }

    // A missing property gives null, which the buffer-based overloads treat as having no tooltip.
    return null;
  }

  /**
   * Renders a tooltip based on the current document.
   *
   * @param buffer renders the tooltip.
   * @param document the document for which to render the tooltip.
   * @param conversionContext the context of the current page conversion.
   */
  public void renderTooltip(final Buffer buffer,
      final ProjectdocPropertiesDocumentFacade document,
      final ConversionContext conversionContext)
  {
    renderTooltip(buffer, document.getProjectdocDocument(), conversionContext);
  }

  /**
   * Renders a tooltip based on the current document.
   *
   * @param buffer renders the tooltip.
   * @param document the document for which to render the tooltip.
   * @param conversionContext the context of the current page conversion.
   */
  public void renderTooltip(final Buffer buffer,
      final ProjectdocDocument document,
      final ConversionContext conversionContext)
  {
    final String tooltip = renderTooltip(document, conversionContext);

    renderTooltip(buffer, tooltip, conversionContext);
  }

  /**
   * Renders a tooltip for the element currently being rendered.
   *
   * @param buffer renders the tooltip.
   * @param tooltip the text to render as tooltip.
   * @param conversionContext the context of the current page conversion.
   */
  public static void renderTooltip(final Buffer buffer, final String tooltip,
      final ConversionContext conversionContext)
  {
    // Every call creates a new element ID from the page context, even when the tooltip is blank;
    // the page context must not be null.
    final String htmlId =
        conversionContext.getPageContext().getElementIdCreator().generateId();
    renderTooltip(htmlId, buffer, tooltip);
  }

  public static void renderTooltip(final String htmlId, final Buffer buffer,
      final String tooltip)
  {
    if (StringUtils.isNotBlank(tooltip))
    {
      // Note: We have to decode the HTML escapings in case for explaining HTML
      // tags.

      final String htmlTooltip = EncodingUtils.htmlDecode(tooltip);
      // The renderer is chosen again from the system property on every call, so a change to the
      // property takes effect without a restart.
      final TooltipRenderer tooltipRenderer = selectTooltipRenderer();
      tooltipRenderer.render(htmlId, buffer, htmlTooltip);

      // This runs only for a non-blank tooltip, after the renderer has had a chance to add extra
      // elements.
      buffer.autoAddAdditionalBuffer();
    }
  }

  /**
   * A convenience method to render a tooltip for document hierarchies.
   *
   * @param i18n the I18N support.
   * @param renderer the renderer to be able to render markup.
   * @param document the document for which to render the tooltip.
   * @param conversionContext the context within which conversion is performed.
   * @return the tooltip markup.
   */
  public static String renderTooltip(final I18NBean i18n,
      final FragmentRenderer renderer,
      final ProjectdocPropertiesDocumentFacade document,
      final ConversionContext conversionContext)
  {
    final TooltipHelper tooltipHelper = new TooltipHelper(i18n, renderer);
    final String tooltip = tooltipHelper.renderTooltip(document, conversionContext);
    return tooltip;
  }

  /**
   * Renders a properties document's property as tooltip.
   *
   * @param renderer the renderer to be able to render markup.
   * @param document the document to derive the tooltip from.
   * @param conversionContext the context of the current page conversion.
   * @param propertyName the name of the property to use for the tooltip.
   * @return a new string with the rendered values.
   */
  public static String renderTooltip(final FragmentRenderer renderer,
      final PropertiesDocument document,
      final ConversionContext conversionContext, final String propertyName)
  {
    final TooltipHelper tooltipHelper = new TooltipHelper(renderer);
    final String tooltip =
        tooltipHelper.renderTooltip(document, conversionContext, propertyName);
    return tooltip;
  }

  public interface TooltipRenderer
  {
    void render(String htmlId, Buffer buffer, String htmlTooltip);
  }

  private static TooltipRenderer selectTooltipRenderer()
  {
    // Unknown values fall back to the HTML5 title attribute, just like the default "html5".
    final String tooltipRendererId =
        System.getProperty("de.cytetix.projectdoc.ui.tooltip.renderer.id", "html5");
    switch (tooltipRendererId)
    {
      case "aui":
        return new AuiTooltipRenderer();
      case "html5":
      default:
        return new HtmlTooltipRenderer();
    }
  }
}
