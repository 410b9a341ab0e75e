/*
 * Works out heading numbering for rendered projectdoc documents: whether headings get numbers,
 * which CSS classes each heading gets and the CSS that resets the h1 to h6 counters so numbering
 * starts at a configured value. The flags and settings come from the conversion context first,
 * then from document properties, then from space properties through the macro context.
 * createHeadingConfig combines these into a HeadingConfig. The parsed start number and the doctype
 * suppression list are cached in the ConversionContext, so the first call in a conversion fixes
 * them and later calls reuse them. copyProperties and copyHeadingInfo carry these settings over
 * between contexts.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.HeadingCounter;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ProjectdocDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Headings
{
  private static final Logger LOG = LoggerFactory.getLogger(Headings.class);

  public static final PropertyName ENABLE_HEADING_NUMBERS =
      new PropertyName("enable-heading-numbers", true);

  public static final PropertyName SUPPRESS_HEADING_NUMBERS_ON_DOCTYPES =
      new PropertyName("suppress-heading-numbers-on-doctypes", true);

  /**
   * The default document types to suppress heading numbering for.
   */
  public static final String SUPPRESS_HEADING_NUMBERS_FOR =
      "docsection, homepage, module, doctool";

  public static final PropertyName HEADING_STARTING_LEVEL =
      new PropertyName("heading-starting-level", true);

  public static final PropertyName USE_DOCUMENT_HEADING_NUMBER =
      new PropertyName("use-document-heading-number", true);

  /**
   * The start numbers of the headings, separated by dots (e.g. {@code 1.3}).
   * The value {@code *} calculates the number from the position of the page
   * among its siblings.
   */
  public static final PropertyName HEADING_NUMBER_START =
      new PropertyName("heading-number-start", true);

  public static final PropertyName HEADING_MAX_NUMBERED =
      new PropertyName("heading-max-numbered", true);

  public static final String CSS_NUMBER = "number";

  public static final String CSS_NONUMBER = "nonumber";

  /**
   * Macro parameter read by createHeadingConfig with a default of true; setting it to false on a
   * macro turns numbering off for that macro whatever the space or document say.
   */
  public static final String PARAM_NUMBERING = "numbering";

  private final ProjectdocMacroContext macroContext;

  public Headings(final ProjectdocMacroContext macroContext)
  {
    this.macroContext = macroContext;
  }

  /**
   * Rendering options for one heading; built without a HeadingNumberStart when headings are not
   * numbered, in which case no numbering CSS classes are produced.
   */
  public static final class HeadingConfig
  {
    private final HeadingNumberStart headingNumberStart;

    private final HeadingCounter counter;

    private final String cssSelectors;

    private final String style;

    private final int maxHeadingLevel;

    private final String baseUrl;

    private final String url;

    private final boolean renderingSteps;

    private final boolean renderAsHtmlHeading;

    public HeadingConfig(final String baseUrl, final String url,
        final boolean renderingSteps, final boolean renderAsHtmlHeading)
    {
      // Integer.MAX_VALUE as the maximum level means no level limit, though without a number start
      // getHeadingCssSelectors always returns an empty string.
      this(null, null, null, null, Integer.MAX_VALUE, baseUrl, url,
          renderingSteps, renderAsHtmlHeading);
    }

    public HeadingConfig(final HeadingNumberStart headingNumberStart,
        final HeadingCounter counter, final String cssSelectors,
        final String style, final int maxHeadingLevel, final String baseUrl,
        final String url, final boolean renderingSteps,
        final boolean renderAsHtmlHeading)
    {
      this.headingNumberStart = headingNumberStart;
      this.counter = counter;
      this.cssSelectors = cssSelectors;
      this.style = style;
      this.maxHeadingLevel = maxHeadingLevel;
      this.baseUrl = baseUrl;
      this.url = url;
      this.renderingSteps = renderingSteps;
      this.renderAsHtmlHeading = renderAsHtmlHeading;
    }

    public String getStyle()
    {
      return style;
    }

    public String getBaseUrl()
    {
      return baseUrl;
    }

    @CheckForNull
    public String getUrl()
    {
      return url;
    }

    public boolean isLinkRequested()
    {
      return url != null;
    }

    public boolean isRenderingSteps()
    {
      return renderingSteps;
    }

    public boolean isRenderAsHtmlHeading()
    {
      return renderAsHtmlHeading;
    }

    /**
     * Returns the base selectors plus a per-level class, e.g. base "number projectdoc-heading
     * projectdoc-base-h2" and actual level 4 give "... projectdoc-base-h2
     * projectdoc-heading-level-h4"; returns an empty string if numbering is off or headingLevel
     * exceeds maxHeadingLevel.
     */
    public String getHeadingCssSelectors(final int headingLevel)
    {
      if (headingNumberStart != null && headingLevel <= maxHeadingLevel)
      {
        final int level = headingNumberStart.calcActualFormatLevel(headingLevel);
        return cssSelectors + " projectdoc-heading-level-h" + level;
      }

      return "";
    }

    @Override
    public String toString()
    {
      if (counter != null)
      {
        return counter.toString();
      }

      return "";
    }
  }

  /**
   * Parsed start number such as "1.3", with the base heading level and the document-heading flag,
   * used to compute per-level CSS classes and the counter-reset CSS.
   */
  public static final class HeadingNumberStart
  {
    /**
     * Key under which one instance is cached in a ConversionContext by
     * fetchOrCreateHeadingNumberStart.
     */
    public static final String KEY = HeadingNumberStart.class.getName();

    /**
     * The heading level that counts as the top level, taken from the heading-starting-level
     * setting and 1 by default.
     */
    private final int baseLevel;

    /**
     * Depth of the start number, i.e. how many dot-separated parts it has; "1.3" gives 2.
     */
    private final int headingLevel;

    private final boolean useDocumentHeadingNumber;

    /**
     * Start values per level; parts not given in the start string stay 0.
     */
    private final int h1;

    private final int h2;

    private final int h3;

    private final int h4;

    private final int h5;

    private final int h6;

    private HeadingNumberStart(final int baseLevel,
        final boolean useDocumentHeadingNumber, final int h1)
    {
      this(baseLevel, 1, useDocumentHeadingNumber, h1, 0, 0, 0, 0, 0);
    }

    private HeadingNumberStart(final int baseLevel, final int level,
        final boolean useDocumentHeadingNumber, final int h1, final int h2,
        final int h3, final int h4, final int h5, final int h6)
    {
      this.baseLevel = baseLevel;
      this.headingLevel = level;
      this.useDocumentHeadingNumber = useDocumentHeadingNumber;
      this.h1 = h1;
      this.h2 = h2;
      this.h3 = h3;
      this.h4 = h4;
      this.h5 = h5;
      this.h6 = h6;
    }

    /**
     * Parses a dotted start string such as "2.4.1" into per-level values; a blank string yields
     * depth 1 with h1 = 1. A part that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static HeadingNumberStart fromString(
        final String headingNumberStart, final int baseLevel,
        final boolean useDocumentHeadingNumber)
    {
      if (StringUtils.isBlank(headingNumberStart))
      {
        return new HeadingNumberStart(baseLevel, useDocumentHeadingNumber, 1);
      }

      final String[] original = headingNumberStart.split("\\.");
      final int level = original.length;
      int h1 = 0;
      int h2 = 0;
      int h3 = 0;
      int h4 = 0;
      int h5 = 0;
      int h6 = 0;

      // Cases fall through on purpose: a depth of 3 sets h3, then h2, then h1, so every part up to
      // the depth is parsed.
      switch (level)
      {
        case 6:
          h6 = Integer.parseInt(original[5].trim());
        case 5:
          h5 = Integer.parseInt(original[4].trim());
        case 4:
          h4 = Integer.parseInt(original[3].trim());
        case 3:
          h3 = Integer.parseInt(original[2].trim());
        case 2:
          h2 = Integer.parseInt(original[1].trim());
        case 1:
          h1 = Integer.parseInt(original[0].trim());
      }

      return new HeadingNumberStart(baseLevel, level, useDocumentHeadingNumber,
          h1, h2, h3, h4, h5, h6);
    }

    /**
     * Maps a raw heading level to the level used in CSS classes by shifting by the base level,
     * adding one if the document title takes the first number, then adding the depth of the start
     * number. Example: baseLevel 2, depth 2 ("1.3"), document number on, heading level 3:
     * normalized 3 - 1 + 1 = 3, actual 3 + 2 - 1 = 4.
     */
    public int calcActualFormatLevel(final int headingLevel)
    {
      final int normalizedLevel =
          headingLevel - (baseLevel - 1) + (useDocumentHeadingNumber ? 1 : 0);
      final int actualLevel = normalizedLevel + this.headingLevel - 1;

      if (LOG.isDebugEnabled())
      {
        LOG.debug("For heading level '{}' the normalized Level is '{}' and "
            + "the actual level is '{}' using base level '{}' and "
            + "hierarchy level '{}' and document heading={}.", headingLevel,
            normalizedLevel, actualLevel, baseLevel, this.headingLevel,
            useDocumentHeadingNumber);
      }

      return actualLevel;
    }

    public int getH1()
    {
      return h1;
    }

    public int getH2()
    {
      return h2;
    }

    public int getH3()
    {
      return h3;
    }

    public int getH4()
    {
      return h4;
    }

    public int getH5()
    {
      return h5;
    }

    public int getH6()
    {
      return h6;
    }

    public String toCss()
    {
      final StringBuilder buffer = new StringBuilder(16);
      appendCss(buffer);
      return buffer.toString();
    }

    /**
     * Appends the CSS that resets the heading counters to the buffer.
     *
     * @param buffer the buffer to write the CSS to.
     * @return the buffer.
     */
    public StringBuilder appendCss(final StringBuilder buffer)
    {
      // The counter CSS is wrapped so that the HTML comment markers sit inside CSS comments.
      buffer.append("/" + "*<!--*/ body { ");
      appendCssStyle(buffer);
      buffer.append(" }");
      // With the document heading number on, the page title increments the deepest start counter
      // and shows all counters up to it joined by dots, so "1.3" makes the title read 1.3.
      if (useDocumentHeadingNumber)
      {
        buffer.append("h1#title-text:before {").append("  counter-increment:");
        buffer.append(" h").append(headingLevel).append(";");
        buffer.append("  content:");
        for (int i = 1; i < headingLevel; ++i)
        {
          buffer.append(" counter(h").append(i).append(") ").append("\".\"");
        }
        buffer.append(" counter(h").append(headingLevel).append(");");
        buffer.append("}");
      }
      buffer.append("/" + "*-->*/");

      return buffer;
    }

    /**
     * Writes one counter-reset declaration for h1 to h6. For "1.3" the result is "counter-reset:
     * h1 1 h2 2 h3 h4 h5 h6;", and counters without a value reset to zero.
     */
    public StringBuilder appendCssStyle(final StringBuilder buffer)
    {
      buffer.append("counter-reset:");
      appendCss(buffer, 1, h1);
      appendCss(buffer, 2, h2);
      appendCss(buffer, 3, h3);
      appendCss(buffer, 4, h4);
      appendCss(buffer, 5, h5);
      appendCss(buffer, 6, h6);
      buffer.append(";");
      return buffer;
    }

    public String toCssStyle()
    {
      final StringBuilder buffer = new StringBuilder(16);
      appendCssStyle(buffer);
      return buffer.toString();
    }

    /**
     * The counter at the start depth is reset to one less than its start value, because the first
     * heading at that level increments it before it is shown; with h2 = 3 at depth 2 the reset is
     * 2 and the first h2 shows 3.
     */
    private void appendCss(final StringBuilder buffer, final int headingLevel,
        final int sequenceNumber)
    {
      final int value = this.headingLevel == headingLevel
          ? sequenceNumber - 1 : sequenceNumber;
      buffer.append(" h").append(headingLevel);
      // A zero or negative value is left out, which makes CSS reset that counter to its default of
      // zero.
      if (value > 0)
      {
        buffer.append(' ').append(value);
      }
    }

    /**
     * Renders h1 followed by each later positive value and stops at the first value that is not
     * positive, e.g. values 1, 3, 0, 2 give "1.3".
     */
    @Override
    public String toString()
    {
      final StringBuilder buffer = new StringBuilder(16);

      buffer.append(h1);
      if (append(buffer, h2) && append(buffer, h3) && append(buffer, h4)
          && append(buffer, h5))
      {
        append(buffer, h6);
      }

      return buffer.toString();
    }

    private static boolean append(final StringBuilder buffer, final int value)
    {
      if (value > 0)
      {
        buffer.append('.').append(value);
        return true;
      }
      return false;
    }
  }

  public ProjectdocMacroContext getMacroContext()
  {
    return macroContext;
  }

  /**
   * Returns null when no document is given.
   */
  public String calcDoctype(final ProjectdocDocumentFacade document)
  {
    if (document != null)
    {
      return document.getDoctype();
    }
    return null;
  }

  /**
   * Decides whether headings are numbered for a document: a Boolean already in the conversion
   * context wins; otherwise a true document property enables it; otherwise the space property must
   * be true and the document's doctype must not be on the suppression list.
   */
  public Boolean calcEnableHeadingNumbers(final ConversionContext context,
      final ProjectdocDocumentFacade document)
  {
    final String key = ENABLE_HEADING_NUMBERS.getContextKey();

    final Object enableViaContextObject = context.getProperty(key);
    if (enableViaContextObject instanceof Boolean)
    {
      return (Boolean) enableViaContextObject;
    }

    final Boolean enableViaDocument = document
        .getPropertyValueAsBoolean(ENABLE_HEADING_NUMBERS.getName());
    final boolean enabledOnDocument =
        enableViaDocument == null ? false : enableViaDocument.booleanValue();
    if (enabledOnDocument)
    {
      return true;
    }

    final boolean enableHeadingNumbersPerSpace = macroContext
        .getPropertyAsBoolean(ENABLE_HEADING_NUMBERS, false);
    if (!enableHeadingNumbersPerSpace)
    {
      return false;
    }

    final List<String> suppressHeadingNumbersOnDoctypes =
        fetchSuppressHeadingNumbersOnDoctypes(context);
    if (suppressHeadingNumbersOnDoctypes.contains(document.getDoctype()))
    {
      return false;
    }

    return true;
  }

  /**
   * A null enableHeadingNumbers means undecided and falls back to the space setting and the
   * doctype suppression list; true skips those checks; false, or a false numbering parameter,
   * yields a config without numbering.
   */
  public HeadingConfig createHeadingConfig(final ConversionContext context,
      final ProjectdocDocument document, final int level,
      final Boolean enableHeadingNumbers, final String doctypeKey,
      final String baseUrl, final String url, final boolean renderingSteps,
      final boolean renderAsHtmlHeading)
  {
    final boolean numberHeadings =
        macroContext.getParameterAsBoolean(PARAM_NUMBERING, true);
    if (numberHeadings && (enableHeadingNumbers == null || enableHeadingNumbers))
    {
      // Inside the outer check the flag is either null or true, so this branch runs only for null.
      if (enableHeadingNumbers == null || !enableHeadingNumbers)
      {
        final boolean enableHeadingNumbersPerSpace = macroContext
            .getPropertyAsBoolean(ENABLE_HEADING_NUMBERS, false);
        if (!enableHeadingNumbersPerSpace)
        {
          return new HeadingConfig(baseUrl, url, renderingSteps,
              renderAsHtmlHeading);
        }

        final List<String> suppressHeadingNumbersOnDoctypes =
            fetchSuppressHeadingNumbersOnDoctypes(context);
        if (suppressHeadingNumbersOnDoctypes.contains(doctypeKey))
        {
          return new HeadingConfig(baseUrl, url, renderingSteps,
              renderAsHtmlHeading);
        }
      }

      // The first call in a conversion creates and caches the start number; its base level goes
      // into the base selector class.
      final HeadingNumberStart headingNumberStart =
          fetchOrCreateHeadingNumberStart(context);
      final int baseLevel = headingNumberStart.baseLevel;

      final int maxHeadingWithNumberLevel = calcMaxHeadingWithNumberValue(document);

      return new HeadingConfig(headingNumberStart, null,
          CSS_NUMBER + " projectdoc-heading" + " projectdoc-base-h" + baseLevel,
          null, maxHeadingWithNumberLevel, baseUrl, url, renderingSteps,
          renderAsHtmlHeading);
    }

    return new HeadingConfig(baseUrl, url, renderingSteps, renderAsHtmlHeading);
  }

  /**
   * A missing or unparsable max-numbered property means every heading level may be numbered.
   */
  private int calcMaxHeadingWithNumberValue(final ProjectdocDocument document)
  {
    final Integer maxLevel =
        macroContext.getPropertyAsIntegerSafe(HEADING_MAX_NUMBERED, null);

    return maxLevel != null ? maxLevel : Integer.MAX_VALUE;
  }

  /**
   * Reads the suppressed doctypes from the conversion context, or else from the space property
   * with the comma-separated default list, and stores that list in the context so later calls in
   * the same conversion skip the lookup.
   */
  public List<String> fetchSuppressHeadingNumbersOnDoctypes(
      final ConversionContext context)
  {
    final List<String> list;
    final String key = SUPPRESS_HEADING_NUMBERS_ON_DOCTYPES.getContextKey();
    final Object propertyValue = context.getProperty(key);
    if (!(propertyValue instanceof List<?>))
    {
      list = macroContext.getPropertyAsList(SUPPRESS_HEADING_NUMBERS_ON_DOCTYPES,
          SUPPRESS_HEADING_NUMBERS_FOR);
      context.setProperty(key, list);
    }
    else
    {
      // The cast is unchecked; elements are assumed to be strings as stored in the other branch.
      list = (List<String>) propertyValue;
    }
    return list;
  }

  public static void copyProperties(final ConversionContext sourceContext,
      final ConversionContext targetContext)
  {
    ContextPropertyUtils.copyProperty(sourceContext, targetContext,
        SUPPRESS_HEADING_NUMBERS_ON_DOCTYPES);

    ContextPropertyUtils.copyProperty(sourceContext, targetContext,
        HEADING_MAX_NUMBERED);
    ContextPropertyUtils.copyProperty(sourceContext, targetContext,
        HEADING_NUMBER_START);
    ContextPropertyUtils.copyProperty(sourceContext, targetContext,
        ENABLE_HEADING_NUMBERS);

    ContextPropertyUtils.copyProperty(sourceContext, targetContext,
        HeadingNumberStart.KEY);
  }

  /**
   * Seeds a conversion context from macro-context settings: the enable flag only when the context
   * holds none yet, so a value already set is kept; the starting level only when it is configured.
   */
  public static void copyHeadingInfo(final ProjectdocMacroContext macroContext,
      final ConversionContext conversionContext)
  {
    if (null == conversionContext
        .getProperty(ENABLE_HEADING_NUMBERS.getContextKey()))
    {
      final Boolean enableHeadingNumbers =
          macroContext.getPropertyAsBoolean(ENABLE_HEADING_NUMBERS, false);
      if (enableHeadingNumbers != null)
      {
        conversionContext.setProperty(ENABLE_HEADING_NUMBERS.getContextKey(),
            enableHeadingNumbers);
      }
    }

    final Integer headingStartingLevel =
        macroContext.getPropertyAsIntegerSafe(HEADING_STARTING_LEVEL, null);
    if (headingStartingLevel != null)
    {
      conversionContext.setProperty(HEADING_STARTING_LEVEL.getContextKey(),
          headingStartingLevel);
    }
  }

  /**
   * Returns the starting level stored in the context, or 1 when none was stored or the stored
   * value is not an Integer.
   */
  public static int getHeadingStartingLevel(final ConversionContext context)
  {
    final Object value =
        context.getProperty(HEADING_STARTING_LEVEL.getContextKey());
    if (value instanceof Integer)
    {
      return (Integer) value;
    }
    return 1;
  }

  /**
   * A cached instance takes precedence, so settings changed after the first call in a conversion
   * have no effect on that conversion.
   */
  protected HeadingNumberStart fetchOrCreateHeadingNumberStart(
      final ConversionContext context)
  {
    final Object value = context.getProperty(HeadingNumberStart.KEY);
    if (value instanceof HeadingNumberStart)
    {
      return (HeadingNumberStart) value;
    }

    final int baseLevel = getHeadingStartingLevel(context);
    final String headingNumberStartString =
        getHeadingNumberStartString(macroContext);
    final boolean useDocumentHeadingNumber = macroContext
        .getPropertyAsBoolean(USE_DOCUMENT_HEADING_NUMBER, false);
    final HeadingNumberStart headingNumberStart =
        HeadingNumberStart.fromString(headingNumberStartString, baseLevel,
            useDocumentHeadingNumber);
    context.setProperty(HeadingNumberStart.KEY, headingNumberStart);

    return headingNumberStart;
  }

  public static Integer getHeadingStartingLevel(
      final ProjectdocMacroContext macroContext)
  {
    return macroContext.getPropertyAsIntegerSafe(HEADING_STARTING_LEVEL, 1);
  }

  /**
   * The value "*" means the start number is derived from the page's position in the page tree
   * instead of being given literally.
   */
  public static String getHeadingNumberStartString(
      final ProjectdocMacroContext macroContext)
  {
    final String value = macroContext.getPropertyAsString(HEADING_NUMBER_START);
    if (isDynamicHeadingNumberStart(value))
    {
      return calcChildPosition(macroContext);
    }

    return value;
  }

  public static boolean isDynamicHeadingNumberStart(final String value)
  {
    return "*".equals(value);
  }

  /**
   * Falls back to "1" when the entity is not a Page; an empty position string is passed on and
   * treated as blank by HeadingNumberStart.fromString, which also starts at 1.
   */
  private static String calcChildPosition(
      final ProjectdocMacroContext macroContext)
  {
    final ContentEntityObject entity = macroContext.getEntity();
    if (entity instanceof Page)
    {
      final String index = calcChildPosition(macroContext, (Page) entity);
      if (index != null)
      {
        return index;
      }
    }

    return "1";
  }

  public static String calcChildPosition(
      final ProjectdocMacroContext macroContext, final Page page)
  {
    final ParentPositionExpander positionExpander =
        new ParentPositionExpander(macroContext);
    final String value = positionExpander.calcPosition(page);
    return value;
  }

  /**
   * Builds a dotted position by walking up the page tree; the buffer accumulates parts, so a fresh
   * instance is used per calculation.
   */
  private static final class ParentPositionExpander
  {
    private final StringBuilder buffer = new StringBuilder(12);

    private final ProjectdocMacroContext macroContext;

    private ParentPositionExpander(final ProjectdocMacroContext macroContext)
    {
      this.macroContext = macroContext;
    }

    private String calcPosition(final Page page)
    {
      appendPosition(page);
      final String value = buffer.toString();
      return value;
    }

    private void appendPosition(final String position)
    {
      if (buffer.length() > 0)
      {
        buffer.append('.');
      }
      buffer.append(position);
    }

    /**
     * Recurses to the parent before appending the page's own part, so outer positions come first;
     * the walk stops at the first ancestor whose document lacks the heading-number-start property.
     * Example: grandparent "2", parent "*" as third child, page "*" as first child give "2.3.1".
     */
    private void appendPosition(final Page page)
    {
      final PropertiesDocument document = macroContext.fetchDocument(page);
      if (document != null)
      {
        final DocumentProperty property =
            document.getProperty(HEADING_NUMBER_START.getName());
        if (property != null)
        {
          final Page parentPage = page.getParent();
          if (parentPage != null)
          {
            appendPosition(parentPage);
          }

          final String value = property.getNormalizedOriginalValue();
          if (value != null)
          {
            final String position = calcPosition(page, parentPage, value);
            appendPosition(position);
          }
        }
      }
    }

    /**
     * For "*" returns the one-based index among the parent's sorted children; a missing parent, no
     * children list or a page not found among them gives "1".
     */
    private String calcPosition(final Page page, final Page parentPage,
        final String value)
    {
      if (isDynamicHeadingNumberStart(value))
      {
        if (parentPage != null)
        {
          final List<Page> siblings = parentPage.getSortedChildren();
          if (siblings != null)
          {
            final int index = siblings.indexOf(page);
            if (index >= 0)
            {
              return String.valueOf(index + 1);
            }
          }
        }
      }
      else
      {
        // A literal value is returned as is and appended by the caller.
        return value;
      }

      return "1";
    }
  }
}
