package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.slf4j.Logger;

/**
 * Supports Scroll Offices ability to transform the markup into print quality
 * tables.
 */
public class ScrollOfficeSupport
{
  // ******************************** Constants *********************************

  public static final String DISABLE_DOCUMENT_NAME_AS_SCROLL_OFFICE_TITLE =
      "disable-document-name-as-scroll-office-title";

  /**
   * The context key under which a Scroll page title is stored as metadata.
   */
  public static final String SCROLL_PAGETITLE = "metadata.scroll.pagetitle";

  /**
   * The marker text for Scroll mode.
   */
  public static final String SCROLL_MODE_MARK = "SCROLL";

  // ********************************* Constructors *****************************

  /**
   * Default constructor to avoid instantiation.
   */
  private ScrollOfficeSupport()
  {
    // This constructor intentionally left blank.
  }

  // ********************************* Methods **********************************

  /**
   * Emits column width processing instruction.
   * <p>
   * Appends a table layout processing instruction for Scroll Office if a
   * printer is pretended and the scroll office quirk mode is active.
   * </p>
   *
   * @param macroContext the context properties to use proper column width.
   * @param columnWidth the column width in percent or absolute values.
   * @param cssClass the name of the CSS class.
   * @param b the buffer to append the processing instruction to.
   */
  public static void renderScrollOfficeTableSupportIfActivated(
      final ProjectdocMacroContext macroContext, final String columnWidth,
      final String cssClass, final StringBuilder b)
  {
    // The instruction is emitted only for the printer role with the scroll-office quirk mode
    // enabled. Otherwise the buffer stays unchanged.
    final boolean isScrollOffice =
        PrintQuirkMode.isPrinterAndInMode(macroContext,
            PrintQuirkMode.PRINT_QUIRK_MODE_SCROLL_OFFICE);

    if (isScrollOffice)
    {
      // Both values are encoded as HTML attribute values because they are placed inside quoted
      // attributes.
      final String columnWidthsString =
          EncodingUtils.encodeHtmlAttributeValue(columnWidth);
      final String cssClassNameString =
          EncodingUtils.encodeHtmlAttributeValue(cssClass);

      // The CSS class name is appended inside the style attribute after display:none;, not into a
      // class attribute. The span is hidden, so it carries the tablelayout instruction without
      // showing up in the page.
      b.append("<p><span class=\"scroll-pi\"")
        .append(" style=\"display:none;").append(cssClassNameString)
        .append("\"")
          .append(" widths=\"").append(columnWidthsString).append("\"")
          .append(" type=\"tablelayout\"></span></p>");
    }
  }

  /**
   * Copies the Scroll related keys, in the order listed, through the helper into the given
   * context.
   */
  public static void copyProperties(final CopyConversionContextHelper helper,
      final ConversionContext context)
  {
    helper.copyProperty(context, Keys.PRODUCT_KEY);
    helper.copyProperty(context, Keys.PRODUCT_VERSION);
    helper.copyProperty(context, Keys.EXPORTER_TEMPLATE);
    helper.copyProperty(context, Keys.SCROLL_MODE);
    helper.copyProperty(context, Keys.SUPRESS_TRANSLATION_TRANSFORMER);
  }

  public static boolean isScrollModeActive(
      final ConversionContext conversionContext)
  {
    // Only presence matters here: any non-null value, even Boolean.FALSE, counts as active.
    final Object value =
        conversionContext.getProperty(Keys.SCROLL_MODE);
    return value != null;
  }

  /**
   * Determines if the export is actually a Scroll Office export.
   *
   * @param context the active context to check.
   * @return {@code true} if Scroll Office is active, {@code false} else.
   */
  public static boolean isScrollOfficeMode(final ConversionContext context)
  {
    final Object value =
        context.getProperty(Keys.PRODUCT_KEY);
    // A product key that is missing or not a String is treated as not Scroll Office.
    if (value instanceof String)
    {
      return Keys.VALUE_SCROLL_OFFICE.equals(value);
    }
    else
    {
      return false;
    }
  }

  /**
   * Determines if the export is actually a Scroll PDF export.
   *
   * @param context the active context to check.
   * @return {@code true} if Scroll PDF is active, {@code false} else.
   */
  public static boolean isScrollPdfMode(final ConversionContext context)
  {
    final Object value =
        context.getProperty(Keys.PRODUCT_KEY);
    if (value instanceof String)
    {
      // Compared against the Scroll PDF product value. A non-String or missing key gives false.
      return Keys.VALUE_SCROLL_PDF.equals(value);
    }

    return false;
  }

  public static void printScrollContextProperties(final Logger logger,
      final ConversionContext context)
  {
    // The message is built only when debug logging is on, so the context lookups are skipped
    // otherwise.
    if (logger.isDebugEnabled())
    {
      // The string "null" is printed for keys that are absent.
      final StringBuilder b = new StringBuilder(128);
      b.append("  Scroll Context:");
      b.append("\n    ").append(Keys.SCROLL_MODE).append(": ")
          .append(context.getProperty(Keys.SCROLL_MODE));
      b.append("\n    ").append(Keys.PRODUCT_KEY).append(": ")
          .append(context.getProperty(Keys.PRODUCT_KEY));
      b.append("\n    ").append(Keys.PRODUCT_VERSION).append(": ")
          .append(context.getProperty(Keys.PRODUCT_VERSION));
      b.append("\n    ").append(Keys.SUPRESS_TRANSLATION_TRANSFORMER)
          .append(": ")
          .append(context.getProperty(Keys.SUPRESS_TRANSLATION_TRANSFORMER));
      b.append("\n    ").append(Keys.EXPORTER_TEMPLATE).append(": ")
          .append(context.getProperty(Keys.EXPORTER_TEMPLATE));
      logger.debug(b.toString());
    }
  }

  // **************************** Inner Classes *********************************

  private static interface Keys
  {
    // ****************************** Constants *******************************

    String SCROLL_MODE = "scroll-mode";

    /**
     * The product key holds one of the VALUE_SCROLL_* values that the mode checks compare against.
     */
    String PRODUCT_KEY = "com.k15t.scroll.product.key";

    String PRODUCT_VERSION = "com.k15t.scroll.product.version";

    /**
     * The constant name keeps the spelling SUPRESS as written, and the value differs from it.
     */
    String SUPRESS_TRANSLATION_TRANSFORMER =
        "com.k15t.scroll.scroll-translations:suppress-translation-transformer";

    String EXPORTER_TEMPLATE = "com.k15t.scroll.exporter.template.name";

    String VALUE_SCROLL_OFFICE = "com.k15t.scroll.scroll-office";

    String VALUE_SCROLL_PDF = "com.k15t.scroll.scroll-pdf";
  }
}
