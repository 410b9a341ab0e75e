/*
 * Keeps running totals for selected table columns, built from a comma-separated list of column
 * specifications. fromString parses each specification into a CurrentValue keyed by its name.
 * apply then feeds each cell's text, stripped of HTML, into the matching column, and getValue
 * returns the total for display. A blank specification string leaves the map null, which makes
 * apply do nothing, getValue return null and hasValues return false.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.calc;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableCalculations
{
  // ****************************** Inner Classes *****************************

  // ******************************* Constants ********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(TableCalculations.class);

  // ********************************* Fields *********************************

  private final Map<String, CurrentValue> columns;

  // ****************************** Initializer *******************************

  // ****************************** Inner Classes *****************************

  // ****************************** Attributes ********************************

  // ****************************** Constructors ******************************

  public TableCalculations(final Map<String, CurrentValue> columns)
  {
    // Null means no calculations are configured; the given map is kept by reference.
    this.columns = columns;
  }

  // ****************************** Inquiry ***********************************

  public static TableCalculations fromString(ProjectdocUser user,
      String columnSpecifications)
  {
    if (StringUtils.isBlank(columnSpecifications))
    {
      return new TableCalculations(null);
    }

    final String[] specs = Utils.splitByComma(columnSpecifications);

    final SpecificationParser parser = new SpecificationParser(user);
    final Map<String, CurrentValue> columns =
        new HashMap<String, CurrentValue>();
    for (String spec : specs)
    {
      try
      {
        final CurrentValue value = parser.parseSpec(spec);
        // A later spec with the same name replaces the earlier one, so "a:i,a:f" ends with a float
        // column.
        columns.put(value.getName(), value);
      }
      catch (ParseException e)
      {
        // An unparsable spec is dropped and only logged at debug level, so the remaining columns
        // still work.
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cannot parse specification '" + spec + "'.", e);
        }
      }
    }

    // The result is non-null even if every spec failed; hasValues then reports false through the
    // empty map.
    final TableCalculations calculations = new TableCalculations(columns);
    return calculations;
  }

  // ****************************** Command ***********************************

  public void apply(final String name, final String value)
      throws ParseException
  {
    if (columns == null)
    {
      return;
    }

    // Cells of columns without a spec are ignored.
    final CurrentValue stored = columns.get(name);
    if (stored != null)
    {
      // Markup is removed first so the number format sees only text; a ParseException from the
      // cell reaches the caller, unlike errors in a spec.
      final String plainValue = HtmlUtils.toPlainText(value);
      stored.apply(plainValue);
    }
  }


  public CurrentValue getValue(final String name)
  {
    if (columns == null)
    {
      return null;
    }

    final CurrentValue currentValue = columns.get(name);
    return currentValue;
  }


  public boolean hasValues()
  {
    return columns != null && !columns.isEmpty();
  }

}
