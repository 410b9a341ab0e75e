/*
 * Collects values from selected macros of a page body into string sets and stores each filled set
 * as a plain artificial property of the document. The constructor puts one fresh set into the
 * conversion context under each key. renderBodyMacros then renders only the listed macros with
 * that same context, so any macro that adds to those sets does so while this runs. Afterwards the
 * non-empty sets are joined into strings, and the keys are always removed from the context. The
 * context is shared and changed, so construct the provider and then call renderBodyMacros once.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacroArtificialPropertiesProvider
{

  // ********************************* Fields *********************************

  /** The logger used by instances of this class. */
  private static final Logger LOG =
      LoggerFactory.getLogger(MacroArtificialPropertiesProvider.class);

  /**
   * The context the sets live in; its properties are added by the constructor and removed by
   * cleanUp.
   */
  private final ConversionContext conversionContext;

  private final ProjectdocDocument projectdocDocument;

  private final XhtmlContentHandler xhtmlContentNoMetrics;

  /**
   * Holds, for each key, the same set instance that was put into the context, so values added
   * through the context can be read back here.
   */
  private final Map<String, Set<String>> sets = new HashMap<>();

  // ****************************** Initialization ****************************

  private MacroArtificialPropertiesProvider(
      final ConversionContext conversionContext,
      final ProjectdocDocument projectdocDocument,
      final XhtmlContentHandler htmlContent)
  {
    this.conversionContext = conversionContext;
    this.projectdocDocument = projectdocDocument;
    this.xhtmlContentNoMetrics = htmlContent;
  }

  public MacroArtificialPropertiesProvider(
      final ConversionContext conversionContext,
      final ProjectdocDocument projectdocDocument,
      final XhtmlContentHandler htmlContent, final String... keys)
  {
    this(conversionContext, projectdocDocument, htmlContent);
    // A duplicate key replaces the earlier set in both the map and the context, so only the last
    // set for that key is used.
    for (String key : keys)
    {
      final Set<String> set = new HashSet<>();
      sets.put(key, set);
      conversionContext.setProperty(key, set);
    }
  }

  public MacroArtificialPropertiesProvider(
      final ConversionContext conversionContext,
      final ProjectdocDocument projectdocDocument,
      final XhtmlContentHandler htmlContent, final List<String> keys)
  {
    this(conversionContext, projectdocDocument, htmlContent);
    // Registers the keys the same way as the varargs constructor, only taking them from a list.
    for (String key : keys)
    {
      final Set<String> set = new HashSet<>();
      sets.put(key, set);
      conversionContext.setProperty(key, set);
    }
  }

  // ****************************** Methods ***********************************

  /**
   * Renders the transclusion related macros of the page body so that they
   * collect values into the registered sets, then stores these values as
   * artificial properties of the document.
   */
  public void renderBodyMacros()
  {
    final ContentEntityObject entity = conversionContext.getEntity();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Rendering body macros for {} ...",
          PageUtils.toReferenceString(entity));
    }

    try
    {
      // A missing entity or one that is not a Page is skipped without writing properties, but the
      // finally block still removes the keys.
      if (entity == null || !(entity instanceof Page))
      {
        return;
      }

      final String body = entity.getBodyAsString();
      // Only macros with exactly one of these six names are collected; all other macros in the
      // body are ignored.
      final MacroExtractor handler =
          new MacroExtractor("projectdoc-transclusion-macro",
              "projectdoc-transclusion-ref-macro",
              "projectdoc-section-compiler-by-reference-macro",
              "projectdoc-aspect-sections-macro", "projectdoc-quote",
              "projectdoc-quote-external");
      xhtmlContentNoMetrics.handleMacroDefinitions(body, conversionContext,
          handler, MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
      for (final MacroDefinition macroDefinition : handler.getMacroDefinitions())
      {
        // The view output is thrown away; each conversion runs only for what it does to the shared
        // context.
        xhtmlContentNoMetrics.convertMacroDefinitionToView(macroDefinition,
            conversionContext);
      }

      // This is reached only if parsing and conversion succeed; on an XhtmlException no properties
      // are written.
      addArtificialProperties();
    }
    catch (final XhtmlException e)
    {
      LOG.warn(
          "Cannot find macros in body of {} to extract additional artificial properties: {}",
          PageUtils.toReferenceString(entity), e.getMessage());
    }
    finally
    {
      // Removing the keys here, even after an early return or an exception, keeps later rendering
      // with this context from seeing the sets.
      cleanUp();
    }
  }

  private void addArtificialProperties()
  {
    for (final Map.Entry<String, Set<String>> entry : sets.entrySet())
    {
      final Set<String> set = entry.getValue();
      // An empty set writes no property, so the key stays absent instead of holding an empty
      // string.
      if (set != null && !set.isEmpty())
      {
        final String value = toString(set);
        final String key = entry.getKey();
        projectdocDocument.putPlainArtificial(key, value);
      }
    }
  }

  private String toString(final Set<String> set)
  {
    // Joins the names with ", " in HashSet iteration order, which is not the order they were
    // added.
    final StringBuilder buffer = new StringBuilder(2 * 1024);
    for (final String name : set)
    {
      buffer.append(name).append(", ");
    }

    final int length = buffer.length();
    if (length > 0)
    {
      // Drops the trailing separator: for {x} the buffer "x, " has length 3 and is cut to "x"; an
      // empty set leaves "".
      buffer.setLength(length - 2);
    }

    return buffer.toString();
  }

  private void cleanUp()
  {
    // Removes every registered key, including those whose sets stayed empty.
    for (final String key : sets.keySet())
    {
      conversionContext.removeProperty(key);
    }
  }
}
