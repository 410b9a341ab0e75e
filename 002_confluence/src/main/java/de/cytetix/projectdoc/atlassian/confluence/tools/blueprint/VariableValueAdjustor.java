package de.cytetix.projectdoc.atlassian.confluence.tools.blueprint;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocBlueprintContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceDateParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.VersionParser;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;

/**
 * Adjusts variable values as configured.
 *
 */
public class VariableValueAdjustor
{
  // ********************************** Fields **********************************
    /**
     * Holds the parameters passed to the blueprint.
     */
  private final ProjectDocContext blueprintContext;

  /**
   * Provides method to localize text to the current user's locale. Might be {@code null}.
   */
  private final I18NBean i18n;

  /**
   * Renders dates and times as specified by the user's configuration. Might be {@code null}.
   */
  private final DateFormatter dateFormatter;

  // ***************************** Initialization ******************************

  /**
   * Default constructor.
   * 
   * @param blueprintContext
   *          the context with the configuration of the expected document.
   */
  @Deprecated
  public VariableValueAdjustor(final ProjectDocContext blueprintContext)
  {
    // Without i18n and date formatter the date picker conversion works with null collaborators.
    this(blueprintContext, null, null);
  }

  /**
   * Default constructor.
   *
   * @param blueprintContext
   *          the context with the configuration of the expected document.
   */
  @Deprecated
  public VariableValueAdjustor(final BlueprintContext blueprintContext)
  {
    this(new ProjectDocBlueprintContextAdapter(blueprintContext));
  }

  /**
   * Default constructor.
   * 
   * @param blueprintContext the context with the configuration of the expected document.
   * @param i18n provides method to localize text to the current user's locale.
   * @param dateFormatter renders dates and times as specified by the user's configuration.
   */
  protected VariableValueAdjustor(final ProjectDocContext blueprintContext, final I18NBean i18n,
                                  final DateFormatter dateFormatter)
  {
    this.blueprintContext = blueprintContext;
    this.i18n = i18n;
    this.dateFormatter = dateFormatter;
  }

    /**
     * Creates an instance of a {@code VariableValueAdjustor}.
     *
     * @param blueprintContext the blueprint context.
     * @param i18n i18n bean.
     * @param dateFormatter date formatter.
     * @return the new instance.
     */
  public static VariableValueAdjustor create(final ProjectDocContext blueprintContext,
                                             final I18NBean i18n,
                                             final DateFormatter dateFormatter)
  {
    return new VariableValueAdjustor(blueprintContext, i18n, dateFormatter);
  }

  /**
   * Creates an instance of a {@code VariableValueAdjustor}.
   *
   * @param blueprintContext the blueprint context.
   * @param i18n i18n bean.
   * @param dateFormatter date formatter.
   * @return the new instance.
   */
  public static VariableValueAdjustor create(final BlueprintContext blueprintContext,
                                             final I18NBean i18n,
                                             final DateFormatter dateFormatter)
  {
    return new VariableValueAdjustor(new ProjectDocBlueprintContextAdapter(blueprintContext),
                                     i18n, dateFormatter);
  }

  // ********************************* Methods **********************************

  /**
   * Modifies the content of the context to output values to Confluence's XHTML format.
   */
  public void adjustVariableValues()
  {
    // Order matters only in that each step reads the context as left by the previous one; the
    // version step writes to new keys and leaves the original values alone.
    handleDatePickers();
    handleRawXhtml();
    handleVersion();
  }

  private void handleDatePickers()
  {
    // The parameter holds a comma-separated list of variable names, e.g. "start,end"; each listed
    // variable that holds a string is replaced in place by a date picker element.
    final Object paramValueObject = blueprintContext.get("projectdoc-adjustVarValues-toDatePicker");
    if (paramValueObject instanceof String)
    {
      final String paramValue = (String) paramValueObject;
      for (final String key : Utils.splitByComma(paramValue))
      {
        final Object value = blueprintContext.get(key);
        // Names that are absent or hold non-string values are skipped silently.
        if (value instanceof String)
        {
          final String formattedDate = (String) value;
          // A parser is created per value; it only depends on the i18n bean and formatter, which
          // are fixed for this instance.
          final ConfluenceDateParser parser = new ConfluenceDateParser(i18n, dateFormatter);
          final String datePickerElement = parser.createDatePicker(formattedDate);
          blueprintContext.put(key, datePickerElement);
        }
      }
    }
  }

  private void handleRawXhtml()
  {
    // Listed string variables are normalized to XHTML and overwritten under the same key.
    final Object paramValueObject = blueprintContext.get("projectdoc-adjustVarValues-toXhtml");
    if (paramValueObject instanceof String)
    {
      final String paramValue = (String) paramValueObject;
      for (final String key : Utils.splitByComma(paramValue))
      {
        final Object value = blueprintContext.get(key);
        if (value instanceof String)
        {
          final String xhtml = HtmlUtils.normalize((String) value);
          blueprintContext.put(key, xhtml);
        }
      }
    }
  }

  private void handleVersion()
  {
    // Unlike the other adjustments, the original value is kept and the expanded version is stored
    // under a derived key, e.g. "version" gives "version.expandVersion".
    final Object paramValueObject = blueprintContext.get("projectdoc-adjustVarValues-expandVersion");
    if (paramValueObject instanceof String)
    {
      final String paramValue = (String) paramValueObject;
      final VersionParser parser = new VersionParser();
      for (final String key : Utils.splitByComma(paramValue))
      {
        final Object value = blueprintContext.get(key);
        if (value instanceof String)
        {
          final String expandedVersion = parser.expandVersion((String) value);
          blueprintContext.put(key + ".expandVersion", expandedVersion);
        }
      }
    }
  }
}
