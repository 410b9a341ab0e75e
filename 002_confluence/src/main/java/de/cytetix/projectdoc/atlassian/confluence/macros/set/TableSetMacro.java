/*
 * Confluence macro that reads every table in its rich-text body, combines their rows with a set
 * operation keyed on a selected column, and returns the result as one HTML table. The body is
 * parsed with jsoup. The tables feed a SetModel through TableModel, and TableRenderer writes the
 * output. A body with no table renders as an empty string.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.set;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.TableHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.Alternatives;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Renders the result of a set operation on the rows of the tables in the
 * macro body.
 */
public class TableSetMacro extends LicenseMacro {
  // ********************************* Fields *********************************

  private static final String PARAM_SELECTED_COLUMN = "selected-column";
  /**
   * Operation applied to each later table: "and", "or" or "not"; the default is "not".
   */
  private static final String PARAM_SET_OPERATION = "set-operation";

  // ****************************** Initializer *******************************

  public TableSetMacro(final CoreMacroServices core) {
    super(core);
  }

  // ********************************* Methods ********************************

  @Override
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }

  /**
   * The "select" parameter is a comma list that picks and orders output columns;
   * "header-translations" supplies the heading alternatives used for every name lookup. Per-column
   * styles are derived from the parameters before the model is built.
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext renderContext)
      throws MacroExecutionException {
    final Document macroBody = Jsoup.parse(body);
    final Elements tables = macroBody.getElementsByTag("table");
    if (!tables.isEmpty()) {
      final String[] styles = TableHelper.CssInfo.deriveColumnStyles(parameters);

      final String columnNamesString =
          MacroUtils.getParameter(parameters, "select", null);
      // With no selection, the model takes the first table's headings as its column names, while
      // the renderer still gets the empty list and prints rows cell by cell.
      final List<String> columnNames = 
          StringUtils.isNotBlank(columnNamesString)
              ? Arrays.asList(Utils.splitByComma(columnNamesString))
              : Collections.emptyList();
              
      final String text =
          MacroUtils.getParameter(parameters, "header-translations", null);
      final Alternatives translation = Alternatives.fromString(text);
      final SetModel model =
          createModel(parameters, tables, translation, columnNames);
      final TableRenderer renderer = new TableRenderer(
          parameters, columnNames, styles, translation, model);

      return renderer.renderTable();
    }
    return "";
  }

  /**
   * Without a selected-column parameter no table is added, so the result has a header built from
   * the selected names and an empty body.
   */
  private SetModel createModel(
      final Map<String, String> parameters,
      final Elements tables, final Alternatives translation,
      final List<String> columnNames) {
    final String setOperation =
        MacroUtils.getParameter(parameters, PARAM_SET_OPERATION,
            SetModel.SET_OPERATION_NOT);
    final SetModel setModel = new SetModel(translation, setOperation, columnNames);

    final String selectedColumnName =
        MacroUtils.getParameter(parameters, PARAM_SELECTED_COLUMN, null);
    if (StringUtils.isNotBlank(selectedColumnName)) {
      // Tables are added in document order, so the first table is the base set and each later one
      // is applied against the result so far.
      for (final Element table : tables) {
        final TableModel tableModel =
            new TableModel(translation, selectedColumnName, table);
        setModel.add(tableModel);
      }
    }

    return setModel;
  }

}
