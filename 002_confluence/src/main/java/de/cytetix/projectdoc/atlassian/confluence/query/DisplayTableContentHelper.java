/*
 * Renders query results as an HTML table with one row per document that has a page, optionally
 * split into index sections, followed by an optional row of column calculations and an optional
 * index access panel. ConfigController turns macro parameters and the macro context into fixed
 * options such as column alignment styles, counter column, caption, calculations and button
 * handling; the helper reads its package-private fields directly. createContent walks the
 * documents in order, lets DisplayAsTable open, reopen and close tables as index keys change,
 * appends each row, then the calculation row, then closes. It returns null for no documents and an
 * empty string when no row was counted.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.home.DoctypeHomepageService;
import de.cytetix.projectdoc.atlassian.confluence.document.DefaultPageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.calc.CurrentValue;
import de.cytetix.projectdoc.atlassian.confluence.tools.calc.TableCalculations;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexAccessBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.TableHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.FragmentCachingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.ShortReferenceMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.util.Translation;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Helps to render query contents.
 *
 */
public final class DisplayTableContentHelper extends DisplayContentHelper
{
  // ****************************** Inner Classes *******************************

  /**
   * The parameter values of the macro.
   */
  public static final class ConfigController implements PageFragmentNormalizer
  {
    final ProjectdocMacroContext macroContext;

    final ProjectdocDocumentService projectdocService;

    final ProjectdocUser user;

    final Headings headings;

    final Translation translation;

    /**
     * Whether an extra leading counter column is rendered; the calculation row adds a blank cell
     * for it so the columns stay aligned.
     */
    final boolean renderCounterColumn;

    final boolean removeButtons;

    final String tableCaption;

    final boolean suppressTableHeading;

    final TableHelper.CssInfo cssInfo;

    /**
     * Per-column calculations parsed from calc-columns; when they hold values, one extra row is
     * appended below the data rows.
     */
    final TableCalculations tableCalculations;

    final boolean hideEmptyLines;

    public ConfigController(
        final Map<String, String> parameters,
        final ProjectdocMacroContext macroContext,
        final ProjectdocDocumentService projectdocService,
        final ProjectdocUser user,
        final Headings headings, @Nullable final Query query)
    {
      this.macroContext = macroContext;
      this.projectdocService = projectdocService;
      this.user = user;
      this.headings = headings;

      // The default for this option depends on whether transclusion is suppressed, as worked out
      // in calcParam.
      renderCounterColumn = calcParam(parameters, macroContext);

      // No default is given, so an absent header-translations parameter reaches
      // Translation.fromString as null.
      final String text =
          MacroUtils.getParameter(parameters, "header-translations", null);
      translation = Translation.fromString(text);

      tableCaption =
          MacroUtils.getParameter(parameters, "table-caption", null);

      suppressTableHeading = MacroUtils.getParameterAsBoolean(parameters,
          "suppress-table-heading", false);

      removeButtons =
          MacroUtils
              .getParameterAsBoolean(parameters, "remove-buttons", "true");

      hideEmptyLines = MacroUtils
          .getParameterAsBoolean(parameters, "hide-empty-row", "true");

      final String[] columnStyles = calcColumnStyles(macroContext, query);
      // The styles may be null when no column has an alignment; CssInfo.create receives them as
      // they are.
      this.cssInfo = TableHelper.CssInfo.create(parameters, columnStyles);

      tableCalculations = createTableCalculations(parameters);
    }

    @Nullable
    private String[] calcColumnStyles(
        final ProjectdocMacroContext macroContext, @Nullable final Query query)
    {
      // Styles already stored in the conversion context under COLUMN_STYLES take precedence over
      // any derived from the query.
      String[] styles = (String[]) macroContext.getConversionContext()
          .getProperty(TableHelper.CssInfo.COLUMN_STYLES);

      if (styles == null)
      {
        // Without stored styles and without a query, null is returned.
        if (query != null)
        {
          final List<SelectedProperty> select = query.getSelect();
          // One entry per selected column, in select order; columns without an alignment function
          // keep a null entry. For example, three columns where only the second is ALIGN_RIGHT
          // give {null, "text-align: right;", null}.
          styles = new String[select.size()];
          int counter = 0;
          boolean hasStyles = false;
          for (final SelectedProperty property : select)
          {
            final SelectFunction function = property.getFunction();

            // Functions other than the three alignments leave the entry null and do not set
            // hasStyles.
            switch (function)
            {
              case ALIGN_LEFT:
                styles[counter] = "text-align: left;";
                hasStyles = true;
                break;
              case ALIGN_RIGHT:
                styles[counter] = "text-align: right;";
                hasStyles = true;
                break;
              case ALIGN_CENTER:
                styles[counter] = "text-align: center;";
                hasStyles = true;
                break;
            }
            // The counter advances for every column, aligned or not, so each entry stays at its
            // column's position.
            counter++;
          }
          // If no column is aligned, the all-null array is dropped and null is returned instead.
          if (!hasStyles)
          {
            return null;
          }
        }
      }

      return styles;
    }

    private TableCalculations createTableCalculations(
        final Map<String, String> parameters)
    {
      // An absent calc-columns parameter passes null to the parser, together with the user.
      final String columnSpecifications =
          MacroUtils.getParameter(parameters, "calc-columns", null);
      final TableCalculations tableCalculations =
          TableCalculations.fromString(user, columnSpecifications);
      return tableCalculations;
    }

    public ProjectdocDocumentService getProjectdocService()
    {
      return projectdocService;
    }

    public Locale getLocale()
    {
      // The locale is fetched from the user on each call, not stored.
      return user.fetchLocale();
    }

    public boolean isHideEmtpyLines()
    {
      return hideEmptyLines;
    }

    private boolean calcParam(Map<String, String> parameters,
        ProjectdocMacroContext macroContext)
    {
      // The arbiter decides, from the macro context and a caching context on the same console,
      // whether transclusion is suppressed.
      final TransclusionSuppressionArbiter suppressionArbiter =
          new TransclusionSuppressionArbiter(macroContext,
              new FragmentCachingContext(macroContext.getConsole()));
      final boolean suppressTransclusion =
          suppressionArbiter.isSuppressionActivated();

      boolean defaultValue;
      // The counter column defaults to the heading-numbers setting only while transclusion is
      // suppressed; otherwise it defaults to off. An explicit render-counter-column parameter
      // overrides either default: suppression on and heading numbers on give true, but the same
      // with render-counter-column=false gives false.
      if (suppressTransclusion)
      {
        final boolean headingNumbers = macroContext
            .getPropertyAsBoolean(Headings.ENABLE_HEADING_NUMBERS, false);
        defaultValue = headingNumbers;
      }
      else
      {
        defaultValue = false;
      }

      final Boolean paramValue = MacroUtils.getParameterAsBoolean(parameters,
          "render-counter-column", defaultValue);
      return paramValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String normalize(final String pageFragment)
    {
      // A new normalizer is built per call, configured only by removeButtons.
      final DefaultPageFragmentNormalizer normalizer =
          new DefaultPageFragmentNormalizer(removeButtons);

      return normalizer.normalize(pageFragment);
    }

    public void appendColumnStyle(final StringBuilder buffer,
        final int columnNumber)
    {
      // Negative column numbers append nothing.
      if (columnNumber >= 0)
      {
        cssInfo.appendColumnStyle(buffer, columnNumber);
      }
    }

    public String getColumnCssStylesAsString()
    {
      return cssInfo.getColumnsAttribute();
    }
  }

  // ********************************* Fields ***********************************

  private final SpaceAdminCenter spaceAdminCenter;

  private final ConfigController controller;

  // ****************************** Constructors ******************************

  public DisplayTableContentHelper(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final PermissionManager permissionManager,
      final BootstrapManager bootstrapManager, final I18NBean i18n,
      final ConfigController controller)
  {
    // The document service is taken from the controller, so the helper and its options use the
    // same service.
    super(spaceManager, pageManager, xhtmlContentNoMetrics, permissionManager,
        bootstrapManager, i18n,
        controller.projectdocService);
    this.spaceAdminCenter = spaceAdminCenter;
    this.controller = controller;
  }

  // ********************************* Methods **********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public String createContent(final ConversionContext conversionContext,
      final Query query, final List<PropertiesDocument> documents)
  {
    // Empty input returns null before any buffer is allocated.
    if (documents.isEmpty())
    {
      return null;
    }

    final StringBuilder buffer = new StringBuilder(8 * 1024);

    return createContent(conversionContext, query, documents, buffer);
  }

  /**
   * Appends to the given buffer, which may already hold content; the returned string and any
   * access panel are built from the buffer's whole content, including what was there before.
   */
  public String createContent(final ConversionContext conversionContext,
      final Query query, final List<PropertiesDocument> documents,
      final StringBuilder buffer)
  {
    if (documents.isEmpty())
    {
      return null;
    }

    final DoctypeHomepageService doctypeHomepageService =
        projectdocService.getDoctypeHomepageService();
    final DisplayAsTable display =
        new DisplayAsTable(buffer, controller, conversionContext, query,
            documents, i18n, xhtmlContentNoMetrics, spaceAdminCenter,
            spaceManager, pageManager, bootstrapManager,
            doctypeHomepageService);

    // The index key and name properties are matched by their localized names from the i18n bean.
    final String indexKeyPropertyName =
        i18n.getText("projectdoc.doctype.common.indexKey");
    final String namePropertyName =
        i18n.getText("projectdoc.doctype.common.name");

    // initialized tracks whether a table has been opened; lastIndex holds the current section's
    // key and stays null until DisplayAsTable accepts one.
    boolean initialized = false;
    final boolean insertShortNames =
        ShortReferenceMode.isActive(controller.macroContext);

    final boolean renderIndex =
        controller.macroContext.getParameterAsBoolean("render-index", false);
    String lastIndex = null;

    // The per-request cache is fetched once and passed to every row.
    final ProjectdocDocumentCache sectionRequestCache =
        RequestThreadLocal.getCache();

    for (final PropertiesDocument document : documents)
    {
      final Page page = document.getConfluenceDocument().getPage();
      // Documents without a page are skipped entirely: they open no table and get no row.
      if (page == null)
      {
        continue;
      }

      if (renderIndex)
      {
        final DocumentProperty indexProperty =
            document.getProperty(indexKeyPropertyName);
        // Documents with a blank index key start no section; they go into whatever table is open.
        if (!DocumentProperty.isBlankOriginal(indexProperty))
        {
          final String index =
              indexProperty.getNormalizedOriginalValue();

          // Rows seen before any index was accepted are in a table opened for them, closed here.
          if (lastIndex == null)
          {
            // Rows rendered before the first accepted key sit in a plain table, which is closed
            // before the first index section opens.
            if (initialized)
            {
              display.close();
            }
            // If initIndex refuses the key, lastIndex stays null, so the next keyed document tries
            // again.
            if (display.initIndex(index))
            {
              initialized = true;
              lastIndex = index;
            }
          }
          else if (lastIndex.compareToIgnoreCase(index) < 0)
          {
            // A refused key leaves lastIndex unchanged, so later keys are still compared with the
            // older one.
            if (display.reinitIndex(index))
            {
              lastIndex = index;
            }
          }
        }
      }
      // Opens a plain table once, when indexing is off or no key has been accepted yet.
      if (!initialized)
      {
        display.init();
        initialized = true;
      }

      display.renderRow(sectionRequestCache, namePropertyName, page, document,
          insertShortNames);
    }

    // The calculation row is appended before closing so it lands inside the last table.
    handleCalculations(query, buffer);

    // closeFinally is used only once an index section was opened; otherwise the plain close ends
    // the table.
    if (renderIndex && lastIndex != null)
    {
      display.closeFinally();
    }
    else
    {
      display.close();
    }

    // When no rows were counted, the buffer content is discarded and an empty string is returned.
    if (display.getCounter() > 0)
    {
      if (renderIndex)
      {
        final boolean renderIndexAccessPanel =
            controller.macroContext.getParameterAsBoolean(
                "render-index-access-panel", false);
        if (renderIndexAccessPanel)
        {
          final IndexAccessBuilder builder = new IndexAccessBuilder();

          // The access panel is built from the finished HTML and placed before it.
          final String htmlFragment = buffer.toString();
          final String htmlPanel = builder.createAccessPanel(htmlFragment);

          return htmlPanel + htmlFragment;
        }
      }
      return buffer.toString();
    }

    return "";
  }

  private void handleCalculations(final Query query, final StringBuilder buffer)
  {
    // Nothing is appended when no calculations were configured.
    if (controller.tableCalculations.hasValues())
    {
      buffer.append("\n  <tr>");

      // An empty header-styled cell fills the counter column so the values line up under their
      // columns.
      if (controller.renderCounterColumn)
      {
        buffer.append("\n    <td class=\"confluenceTh\">").append("</td>");
      }

      final List<SelectedProperty> select = query.getSelect();
      for (final SelectedProperty selectedProperty : select)
      {
        // Calculations are looked up by the column's deep link name; a column with no calculation
        // gets an empty cell, keeping one cell per selected column.
        final String deepLinkName = selectedProperty.getDeepLink();

        final CurrentValue value =
            controller.tableCalculations.getValue(deepLinkName);
        if (value != null)
        {
          buffer.append("<td class=\"confluenceTd ")
              .append("projectdoc-calculated-value ");

          final String valueAsString = value.toString();

          final String name = selectedProperty.getEffectivePropertyName();
          // Adds CSS selectors derived from the property name and the computed value while the
          // class attribute is still open; it is closed on the next line.
          appendCssSelector(buffer, name, valueAsString);

          // The value is HTML-encoded for the cell text, while the raw string went to the class
          // attribute above.
          buffer.append("\">").append(EncodingUtils.htmlEncode(valueAsString))
              .append("</td>");
        }
        else
        {
          buffer.append("<td class=\"confluenceTd\"></td>");
        }
      }
      buffer.append("\n  </tr>");
    }
  }

}
