package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.HtmlDisblocker;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports creating HTML content counters and attributes.
 * 
 */
@SuppressWarnings("PMD.DataClass")
public final class ContentElementCounter
{
  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(ContentElementCounter.class);

  /**
   * The context identifier for the content counter.
   * <p>
   * The value is determined via the property with key
   * {@link #PARAM_RENDER_COUNTER_CONTEXT}.
   * </p>
   */
  public static final String PARAM_RENDER_COUNTER_CONTEXT = "render-counter-context";

  /**
   * The identifier of the content element for which a counter will be
   * generated.
   * <p>
   * The value is determined via the property with key
   * {@link #PARAM_RENDER_COUNTER}.
   * </p>
   * <p>
   * The counter will be incremented for each content element with the same
   * identifier and same context. If no context is provided, then any content
   * element within the page will share the same counter.
   * </p>
   */
  public static final String PARAM_RENDER_COUNTER = "render-counter";

  /**
   * The key to store the context counters in the conversion context.
   */
  public static final String KEY = ContentCounterTracker.class.getName();

  /**
   * The main CSS class assigned to an HTML element showing the current rendered
   * counter. The counter is rendered using
   * {@link #renderCounterElement(SpaceAdminConsole, StringBuilder)}.
   */
  public static final String CSS_PROJECTDOC_RENDER_COUNTER_ELEMENT = "projectdoc-render-counter-element";

  /**
   * The key for a space property to skip rendering of the counter element.
   */
  public static final String SP_PROJECTDOC_RENDER_COUNTER_ELEMENT_SKIP =
      "projectdoc.renderCounterElement.skip";

  /**
   * The key prefix for a space property providing the template of the counter
   * element for a counter identifier.
   */
  public static final String SP_PROJECTDOC_RENDER_COUNTER_ELEMENT_TEMPLATE =
      "projectdoc.renderCounterElement.template.";

  // --- members --------------------------------------------------------------

  /**
   * The identifier of the content element for which a counter will be counted.
   */
  private final String identifier;

  /**
   * The value of the given content counter valid for the rendering context.
   * 
   */
  private final int index;

  // --- construction ---------------------------------------------------------

  private ContentElementCounter(final String identifier, final int index)
  {
    // A null or blank identifier marks an instance without a counter; the index is then 0.
    this.identifier = identifier;
    this.index = index;
  }

  // --- business -------------------------------------------------------------

  /**
   * Provides info if a counter should be processed.
   * 
   * @return {@code true} if this element has a valid counter, {@code false}
   *         otherwise.
   */
  public boolean hasCounter()
  {
    // Blank identifiers count as no counter, although the rendering methods only check for null.
    return StringUtils.isNotBlank(identifier);
  }

  /**
   * Tracks the counter per context.
   */
  @SuppressWarnings("PMD.AvoidUsingHardCodedIP")
  private static final class ContentCounterTracker
  {
    /**
     * The stack of active contexts. The elements make up the keys of
     * {@link #counterMaps}.
     */
    private final Stack<String> contexts = new Stack<String>();

    /**
     * A map of the current active counters per counter identifier. Thereby, the
     * map is associated with the key given by the current context that is
     * picked from the top of the stack.
     */
    private final Map<String, Map<String, Integer>> counterMaps = new HashMap<String, Map<String, Integer>>();

    /**
     * Provides the context tracker associated with the conversion context.
     * 
     * @param conversionContext the context of the current conversion.
     * @return the tracker for the current conversion.
     */
    private static ContentCounterTracker fetchTracker(
        final ConversionContext conversionContext)
    {
      // One tracker is kept per conversion context, so counters keep running across all macros
      // rendered in one conversion.
      final Object instance = conversionContext.getProperty(KEY);
      if (instance instanceof ContentCounterTracker)
      {
        return (ContentCounterTracker) instance;
      }

      final ContentCounterTracker tracker = new ContentCounterTracker();
      conversionContext.setProperty(KEY, tracker);

      return tracker;
    }

    /**
     * Fetches the context for the conversion context and determines the current
     * counter for the given {@code identifier} within the given context.
     * 
     * @param macroContext the context of the macro.
     * @param counterContextIdentifier the context identifier.
     * @param identifier the identifier of a particular counter within a
     *          context.
     * @return the current counter.
     */
    private static int fetchAndIncrement(
        final ProjectdocMacroContext macroContext,
        @Nullable final String counterContextIdentifier, final String identifier)
    {
      final ContentCounterTracker tracker = fetchTracker(macroContext
          .getConversionContext());
      return tracker.increment(macroContext, counterContextIdentifier,
          identifier);
    }

    /**
     * Removes the top element from the stack, if it has the same context
     * identifier as the given one.
     * 
     * @param counterContextIdentifier the identifier of to be closed context.
     * 
     * @return the top context identifier.
     */
    @Nullable
    private String removeContext(final String counterContextIdentifier)
    {
      // Only the context on top is popped; closing a context that is not on top leaves the stack
      // as it is.
      if (!contexts.isEmpty()
          && Objects.equals(counterContextIdentifier, contexts.peek()))
      {
        return contexts.pop();
      }
      return null;
    }

    /**
     * Increments the counter for the given context.
     * 
     * @param macroContext the context of the macro.
     * @param counterContextIdentifier the context in which to increment the
     *          counter.
     * @param identifier the identifier of a particular counter within the
     *          context.
     * @return the current value of the counter.
     */
    private int increment(final ProjectdocMacroContext macroContext,
        @Nullable final String counterContextIdentifier,
        final String identifier)
    {
      // An explicit context is pushed and used; otherwise the innermost open context is used, or
      // the null key when none is open, which gives one page-wide counter.
      final String currentContextIdentifier;
      if (StringUtils.isNotBlank(counterContextIdentifier))
      {
        initContext(counterContextIdentifier);
        currentContextIdentifier = counterContextIdentifier;
      }
      else
      {
        currentContextIdentifier = contexts.isEmpty() ? null : contexts.peek();
      }
      Map<String, Integer> counterMap = counterMaps.get(currentContextIdentifier);
      if (counterMap == null)
      {
        counterMap = new HashMap<String, Integer>();
        counterMaps.put(currentContextIdentifier, counterMap);
      }

      final Integer value = counterMap.get(identifier);
      if (value == null)
      {
        // The start value is read from a document property named "context#identifier", or
        // "#identifier" without a context; for example "chapter#figure" with value 5 makes the
        // first figure 5 and the next 6.
        final String propertyName =
            (StringUtils.isNotBlank(currentContextIdentifier)
                ? currentContextIdentifier : "") + '#' + identifier;
        final int initialIntValue = fetchIntPropertyValue(macroContext,
            propertyName);
        counterMap.put(identifier, initialIntValue);
        return initialIntValue;
      }

      // Later calls add one to the stored value; only the first call reads the document property.
      final int newValue = value.intValue() + 1;
      counterMap.put(identifier, newValue);

      return newValue;
    }

    private int fetchIntPropertyValue(
        final ProjectdocMacroContext macroContext, final String propertyName)
    {
      // Defaults to 1 when there is no document, no property, a blank value, or a value that is
      // not an integer.
      int initialIntValue = 1;
      final DocumentWithProperties document = macroContext.getDocument();
      if (document != null)
      {
        final DocumentProperty property = document.getProperty(propertyName);
        if (property != null)
        {
          final String initialValue = property.getNormalizedRenderedValue();
          if (StringUtils.isNotBlank(initialValue))
          {
            try
            {
              initialIntValue = Integer.parseInt(initialValue);
            }
            catch (@SuppressWarnings("unused") final NumberFormatException e)
            {
              // ignore and continue with initial value 1
            }
          }
        }
      }
      return initialIntValue;
    }


    /**
     * Sets the current context to the provided identifier.
     * <p>
     * If the current context is not equal to the given identifier, then the
     * provided identifier is pushed on the stack and will be the new top
     * element.
     * </p>
     * 
     * @param counterContextIdentifier the context identifier to set the current
     *          context to.
     */
    private void initContext(final String counterContextIdentifier)
    {
      // Pushed only when it differs from the top, so repeated macros with the same context do not
      // stack up.
      if (contexts.isEmpty()
          || !Objects.equals(counterContextIdentifier, contexts.peek()))
      {
        contexts.push(counterContextIdentifier);
      }
    }
  }

  /**
   * Creates a new context tracker for a conversion context. If a tracker is
   * already available for the given {@code conversionContext}, then nothing
   * will happen.
   * <p>
   * The new of the tracker is valid for the rendering of the given
   * {@code conversionContext}.
   * </p>
   * <p>
   * Once the tracker is not used anymore, its state should be discarded via
   * {@link #destroyContext(ProjectdocMacroContext)}.
   * </p>
   * 
   * @param conversionContext the context of a conversion where the tracker
   *          should be initialized.
   */
  public static void initTracker(final ConversionContext conversionContext)
  {
    // Called for its side effect of registering a tracker in the conversion context.
    ContentCounterTracker.fetchTracker(conversionContext);
  }

  /**
   * A macro without a counter but with a context only opens that context, so nested counters can
   * be numbered within it.
   */
  public static final ContentElementCounter create(final ProjectdocMacroContext macroContext)
  {
    final String identifier = macroContext.getParameter(PARAM_RENDER_COUNTER);
    final String counterContextIdentifier = fetchRenderCounterContext(macroContext);

    if (StringUtils.isNotBlank(identifier))
    {
      // The counter is incremented at creation, so each call to create uses up one number.
      final int index = ContentCounterTracker.fetchAndIncrement(macroContext,
          counterContextIdentifier, identifier);

      return new ContentElementCounter(identifier, index);
    }
    else if (StringUtils.isNotBlank(counterContextIdentifier))
    {
      final ContentElementCounter.ContentCounterTracker contentCounterTracker =
          ContentCounterTracker.fetchTracker(macroContext.getConversionContext());
      contentCounterTracker.initContext(counterContextIdentifier);
    }

    return new ContentElementCounter(null, 0);
  }

  /**
   * An explicit parameter comes first; otherwise the context is taken from the nearest enclosing
   * content marker macro that has one.
   */
  @Nullable
  private static String fetchRenderCounterContext(
      final ProjectdocMacroContext macroContext)
  {
    final String counterContextIdentifier = macroContext
        .getParameter(PARAM_RENDER_COUNTER_CONTEXT);
    if (StringUtils.isNotBlank(counterContextIdentifier))
    {
      return counterContextIdentifier;
    }

    final IntraPageNavigator navigator = JSoupIntraPageNavigator
        .provideIntraPageNavigator(macroContext);

    if (navigator == null)
    {
      return null;
    }

    final String counterContextIdentifierFromParent = fetchCounterContextIdentifierFromParent(
        macroContext, navigator);
    return counterContextIdentifierFromParent;
  }

  @Nullable
  @SuppressWarnings("PMD.AvoidInstanceofChecksInCatchClause")
  private static String fetchCounterContextIdentifierFromParent(
      final ProjectdocMacroContext macroContext,
      final IntraPageNavigator navigator)
  {
    // Walks up the enclosing content marker macros one at a time until one has a non-blank context
    // or there are no more parents.
    MacroDefinition macroDefinition = (MacroDefinition) macroContext
        .getConversionContext().getProperty("macroDefinition");
      do
      {
        final MacroLocator locator = navigator
            .fetchMacroLocator(macroDefinition);
        macroDefinition = navigator.getParentMacro(locator,
            "projectdoc-content-marker");

        if (macroDefinition != null)
        {
          final String counterContextIdentifier = macroDefinition
              .getParameter(ContentElementCounter.PARAM_RENDER_COUNTER_CONTEXT);
          if (StringUtils.isNotBlank(counterContextIdentifier))
          {
            return counterContextIdentifier;
          }
        }
      }
      while (macroDefinition != null);
    
    
    return null;
  }

  /**
   * Destroys the counter context with the provided identifier, if not null.
   * 
   * @param macroContext the context of the macro.
   */
  public static void destroyContext(final ProjectdocMacroContext macroContext)
  {
    // Only explicitly given contexts are closed; a context found on a parent macro is never popped
    // here.
    final String counterContextIdentifier = macroContext
        .getParameter(PARAM_RENDER_COUNTER_CONTEXT);

    if (StringUtils.isNotBlank(counterContextIdentifier))
    {
      final ContentCounterTracker tracker = ContentCounterTracker
          .fetchTracker(macroContext.getConversionContext());
      tracker.removeContext(counterContextIdentifier);
    }
  }

  // --- to HTML / String -----------------------------------------------------

  /**
   * Appends the CSS class to a {@link StringBuilder} object.
   * 
   * @param buffer the buffer to store the CSS class.
   * @return the {@code buffer}.
   */
  public StringBuilder addCssClass(final StringBuilder buffer)
  {
    if (identifier != null)
    {
      buffer.append(' ').append(EncodingUtils.normalizeToCssSelector(identifier));
    }
    return buffer;
  }

  /**
   * Appends a data attribute to an HTML tag.
   * 
   * @param buffer the buffer to append the data attribute.
   * @return the {@code buffer}.
   */
  public StringBuilder addHtmlDataAttribute(final StringBuilder buffer)
  {
    if (identifier != null)
    {
      final String encodedIdentifier =
          EncodingUtils.encodeHtmlAttributeValue(StringUtils.lowerCase(
              identifier, Locale.ENGLISH));
      // Attribute name is the render counter prefix plus the lowercased, encoded identifier, for
      // example "data-projectdoc-render-counter-figure=\"3\"".
      buffer.append(' ').append(HtmlDataAttributes.RENDER_COUNTER).append('-')
          .append(encodedIdentifier).append("=\"").append(index).append('"');
    }
    return buffer;
  }

  /**
   * Render the counter element.
   * 
   * @param spaceAdminConsole the space administration console to access space
   *          properties.
   * @param buffer the buffer to write to.
   * @return the {@code buffer}.
   */
  public StringBuilder renderCounterElement(
      final SpaceAdminConsole spaceAdminConsole, final StringBuilder buffer)
  {
    if (identifier != null)
    {
      // The space property allows hiding the visible number while the CSS class and data attribute
      // are still written.
      final boolean skipCounterElementRendering =
          spaceAdminConsole.getPropertyAsBoolean(
              SP_PROJECTDOC_RENDER_COUNTER_ELEMENT_SKIP, false);
      if (skipCounterElementRendering)
      {
        return buffer;
      }

      buffer.append("<p class=\"").append(CSS_PROJECTDOC_RENDER_COUNTER_ELEMENT);
      addCssClass(buffer);
      buffer.append("\">");
      
      final Element numberFragmentHtml = createNumberFragmentElement(spaceAdminConsole);
      buffer.append(numberFragmentHtml.outerHtml());
    
      buffer.append("</p>");
    }

    return buffer;
  }

  /**
   * Creates the counter element.
   * 
   * @param spaceAdminConsole the space administration console to access space
   *          properties.
   * @return the element holding the counter.
   */
  @Nullable
  public Element createCounterElement(
      final SpaceAdminConsole spaceAdminConsole)
  {
    if (identifier != null)
    {
      final boolean skipCounterElementRendering = spaceAdminConsole
          .getPropertyAsBoolean(SP_PROJECTDOC_RENDER_COUNTER_ELEMENT_SKIP,
              false);
      if (!skipCounterElementRendering)
      {
        final Element counterElement = createNumberFragmentElement(spaceAdminConsole);
        // Unlike addCssClass, the identifier is put into the class attribute here without
        // normalization to a CSS selector.
        counterElement.attr("class", CSS_PROJECTDOC_RENDER_COUNTER_ELEMENT + ' '
            + identifier);
        return counterElement;
      }
    }
    return null;
  }

  private Element createNumberFragmentElement(
      final SpaceAdminConsole spaceAdminConsole)
  {
    // Template lookup key is the prefix plus the identifier, for example
    // "projectdoc.renderCounterElement.template.figure".
    final SpaceProperty spaceProperty = spaceAdminConsole
        .getProperty(SP_PROJECTDOC_RENDER_COUNTER_ELEMENT_TEMPLATE
            + identifier);
    if (spaceProperty != null)
    {
      final DocumentProperty documentProperty = spaceProperty.getProperty();
      if (documentProperty != null)
      {
        final String renderedValue = documentProperty.getRenderedValue();
        if (StringUtils.isNotBlank(renderedValue))
        {
          // Each "{}" in the template is replaced by the index, for example "Fig. {}" with index 3
          // becomes "Fig. 3".
          final String fragment = StringUtils.replace(renderedValue, "{}", String.valueOf(index));
          final Element counterElement = JSoupUtils.parseForHtmlBody(fragment);
          // Templates that come from a macro have their top-level blocks removed, and the span
          // renaming below is skipped.
          if (isMacroValue(documentProperty))
          {
            return new HtmlDisblocker().removeAllToplevelBlocks(counterElement);
          }
          
          // The parsed body is renamed to span so the number can be placed inline inside the
          // paragraph.
          counterElement.tagName("span");
          
          if (LOG.isDebugEnabled())
          {
            LOG.debug("COUNTER ELEMENT: {}", counterElement.outerHtml());
          }
          
          return counterElement;
        }
      }
    }
    
    // Without a usable template the number alone is rendered as text in a span.
    final Element counterElement = JSoupUtils.createElement("span");
    counterElement.text(String.valueOf(index));
    return counterElement;
  }

  private static boolean isMacroValue(final DocumentProperty documentProperty)
  {
    final String normalizedOriginalValue = documentProperty.getNormalizedOriginalValue();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("COUNTER ELEMENT MACRO: {}", normalizedOriginalValue);
    }
    if (StringUtils.isNotBlank(normalizedOriginalValue))
    {
      // Both prefixes are checked because the editor may put an empty auto-cursor paragraph in
      // front of the macro.
      return normalizedOriginalValue.startsWith("<ac:structured-macro")
          || normalizedOriginalValue.startsWith("<p class=\"auto-cursor-target\"><br /></p><ac:structured-macro");
    }
    return false;
  }
}
