/*
 * Block macro that merges the tables, lists or display-as-list values found in its rich-text body
 * into one result. licensedExecute parses the body, builds the parameter configuration, and tries
 * the forms in a fixed order. Tables go through TableRenderer, then dl, ul and ol lists through
 * ListRenderer, and finally the display-as-list macro output is joined as comma-separated text.
 * The first non-blank result is returned, an empty string otherwise, and preview mode returns only
 * an error block.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.table;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Renders a set of tables into one merged table. The parameters of the macro
 * control how rows in tables are omitted.
 */
@SuppressWarnings("UnusedDeclaration")
public class TableMergerMacro extends LicenseMacro
{
  // ****************************** Constants *********************************

  /**
   * The defined parameter name to the CSS class for the wrapping {@code table}
   * element of the field. {@value}
   */
  static final String PARAM_CSS_CLASS = "css";

  /**
   * Defines the column to sort the table by. The default is not to sort.
   * {@value}
   */
  static final String PARAM_SORT_BY = "sort-by";

  /**
   * ROOT_SELECTOR is built from this marker class and passed to the list lookup in renderList.
   */
  public static final String CSS_TABLE_ROOT = "projectdoc-table-merger-root";

  private static final String ROOT_SELECTOR = "." + CSS_TABLE_ROOT;

  // *********************************** Fields ******************************

  /**
   * Accesses user properties.
   */
  private final ProjectdocUser user;

  // ****************************** Constructors ******************************

  /**
   * The default constructor for IoC.
   */
  public TableMergerMacro(final CoreMacroServices core, final ProjectdocUser user)
  {
    super(core);
    this.user = user;
  }

  // ****************************** Methods ***********************************

  @Override
  public BodyType getBodyType()
  {
    return BodyType.RICH_TEXT;
  }

  @Override
  public OutputType getOutputType()
  {
    return OutputType.BLOCK;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // A preview render returns a localized error block instead of merging; user supplies the
    // I18NBean for it.
    if (macroPreview(conversionContext))
    {
      final I18NBean i18n = user.createI18n();
      final String message = RenderUtils.blockError(
          i18n.getText("projectdoc.macros.table-merger.error.noPreview"), "");
      return message;
    }

    final Element macroBody = JSoupUtils.parseForHtmlBody(body);

    final MacroParameterConfig parameterConfig = createMacroParameterConfig(parameters, body, conversionContext, false);

    {
      final Elements tables = macroBody.getElementsByTag("table");
      // Any table in the body decides the output, so lists and text are never tried. A renderer
      // that is not ready yields an empty string.
      if (!tables.isEmpty())
      {
        final TableRenderer renderer = new TableRenderer(parameterConfig,
            tables);
        if (renderer.isReady())
        {
          return renderer.renderTable();
        }
        return "";
      }
    }
    // List tags are tried in the order dl, ul, ol, and the first one with non-blank output wins. A
    // body holding both ul and ol lists therefore renders only the ul ones.
    final String dl = renderList(parameterConfig, macroBody, "dl");
    if (StringUtils.isNotBlank(dl))
    {
      return dl;
    }
    final String ul = renderList(parameterConfig, macroBody, "ul");
    if (StringUtils.isNotBlank(ul))
    {
      return ul;
    }
    final String ol = renderList(parameterConfig, macroBody, "ol");
    if (StringUtils.isNotBlank(ol))
    {
      return ol;
    }

    // renderText and renderList return null when nothing matches, and isNotBlank treats null as
    // blank.
    final String comma = renderText(parameterConfig, macroBody);
    if (StringUtils.isNotBlank(comma))
    {
      return comma;
    }

    return "";
  }

  private String renderText(final MacroParameterConfig parameterConfig,
      final Element macroBody)
  {
    final Elements spans = macroBody.getElementsByAttributeValue(
        "data-macro-name",
        "projectdoc-property-display-as-list-macro");
    if (spans.isEmpty())
    {
      return null;
    }

    final StringBuilder buffer = new StringBuilder(4096);
    for (final Element span : spans)
    {
      // Each element's inner HTML is followed by ", ", and the trailing separator is cut off
      // afterwards: two elements A and B give "A, B". spans has at least one element here, so the
      // buffer is never shorter than two characters.
      buffer.append(span.html()).append(", ");
    }
    buffer.setLength(buffer.length() - 2);
    return buffer.toString();
  }

  private static String renderList(
      final MacroParameterConfig parameterConfig, final Element macroBody,
      final String listTagName)
  {
    // Matching lists are looked up through JSoupUtils with ROOT_SELECTOR; an empty result makes
    // this method return null.
    final Elements list = JSoupUtils.getChildElementsByTag(macroBody, listTagName, ROOT_SELECTOR);
    if (!list.isEmpty())
    {
      final ListRenderer renderer = new ListRenderer(parameterConfig, listTagName, list);
      return renderer.renderList();
    }
    return null;
  }

}
