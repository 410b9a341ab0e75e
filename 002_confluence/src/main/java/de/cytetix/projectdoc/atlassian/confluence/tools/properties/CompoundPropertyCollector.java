/*
 * Merges the values of several document properties into one new property, keeping two separate
 * sets of entries: one from the original (storage) values and one from the rendered (HTML) values,
 * each keyed by the entry's visible text. Each call to add widens the collected value type and
 * then splits the property's values into entries. A single-value property stays whole; otherwise a
 * value is split into list items, into structured macros (original side only), or on the
 * property's value separator. When two entries share the same key, the first one kept wins. Once
 * all properties are added, create joins each set in sorted key order into one new property.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValueType;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControls;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupMacroDefinitionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Joins values of properties into one new property.
 */
class CompoundPropertyCollector
{
  /**
   * Starts as UNKNOWN, and the type of each added property is merged into it with resolveToMax, so
   * the result reflects every property seen.
   */
  private DocumentPropertyValueType type = DocumentPropertyValueType.UNKNOWN;

  /**
   * Keyed by the parsed text of an entry, so two values with equal text but different markup count
   * as one entry. A HashMap has no order; toString sorts the keys.
   */
  private final Map<String, CompoundPropertyValue> originalValues =
      new HashMap<String, CompoundPropertyValue>();
  /**
   * Stays null until the first multi-valued original value is handled. After that, later values
   * keep the first decision, so a list first means list output for all.
   */
  private Boolean originalValuesHtmlListMode;

  private final Map<String, CompoundPropertyValue> renderedValues =
      new HashMap<String, CompoundPropertyValue>();
  /**
   * Follows the same first-decision rule as originalValuesHtmlListMode, but is set from the
   * rendered values.
   */
  private Boolean renderedValuesHtmlListMode;

  /**
   * Wraps one property for a single add call so that the is-single-value control and the value
   * separator are looked up at most once, although both the original and the rendered handling ask
   * for them.
   */
  private static final class Context
  {
    private final DocumentProperty documentProperty;
    private Boolean isSingleValue;
    private Character valueSeparator;

    private Context(final DocumentProperty documentProperty)
    {
      this.documentProperty = documentProperty;
    }

    private boolean isSingleValue()
    {
      if (isSingleValue == null)
      {
        isSingleValue = documentProperty.hasControl("is-single-value");
      }

      return isSingleValue;
    }

    private char getValueSeparator()
    {
      if (valueSeparator == null)
      {
        valueSeparator = PropertyControls.calcValueSeparator(documentProperty);
      }

      return valueSeparator;
    }

    private String getRenderedValue()
    {
      return documentProperty.getRenderedValue();
    }

    private String getOriginalValue()
    {
      return documentProperty.getOriginalValue();
    }
  }

  /**
   * The type is merged first. The original value is handled before the rendered one, and only the
   * original side consults name-list macros through handleMacro.
   */
  void add(final DocumentProperty documentProperty)
  {
    handleValueType(documentProperty);

    final Context context = new Context(documentProperty);

    handleOriginalValue(context);
    handleRenderedValue(context);
  }

  private void handleValueType(final DocumentProperty documentProperty)
  {
    final DocumentPropertyValueType currentType = documentProperty
        .getValueType();
    type = DocumentPropertyValueType.resolveToMax(type, currentType);
  }

  /**
   * A single-value original is one entry. A value containing li elements becomes one entry per
   * item, using the item's inner HTML. Otherwise each structured macro becomes an entry. If there
   * are none, the raw text is split on the separator. Example: "<ul><li>A</li><li>B</li></ul>"
   * yields the keys A and B.
   */
  private void handleOriginalValue(final Context context)
  {
    final boolean isSingleValue = context.isSingleValue();
    final String original = context.getOriginalValue();

    if (isSingleValue)
    {
      addOriginalElement(original);
    }
    else
    {
      // The test is only a substring check, so text such as "<link" passes it; when no li element
      // is found, handling falls through to the non-list path below.
      if (isHtmlListHeuristic(original))
      {
        final Element element = parseOriginalValue(original);
        final Elements liElements = element.getElementsByTag("li");
        if (!liElements.isEmpty())
        {
          originalValuesHtmlListMode = originalValuesHtmlListMode != null
              ? originalValuesHtmlListMode.booleanValue()
              : true;

          for (final Element liElement : liElements)
          {
            // A list item that handleMacro accepts has already stored its names, so it is not
            // added again as a whole element.
            final boolean success = handleMacro(liElement);
            if (success)
            {
              continue;
            }

            addElement(originalValues, null, liElement);
          }

          // Returning here keeps list items from also being split on the separator.
          return;
        }
      }

      originalValuesHtmlListMode = originalValuesHtmlListMode != null
          ? originalValuesHtmlListMode.booleanValue()
          : false;

      final Element element = parseOriginalValue(original);
      // getElementsByTag searches the whole body, so macros nested inside other markup are
      // collected as well.
      final Elements macroElements = element
          .getElementsByTag("ac:structured-macro");
      if (!macroElements.isEmpty())
      {
        for (final Element macroElement : macroElements)
        {
          final boolean success = handleMacro(macroElement);
          if (success)
          {
            continue;
          }

          addElement(originalValues, null, macroElement);
        }

        return;
      }

      // Reached only for plain values with neither list items nor macros; each part is parsed and
      // keyed by its text.
      final char valueSeparator = context.getValueSeparator();
      for (final String listPart : Utils.splitByChar(original, valueSeparator))
      {
        addOriginalElement(listPart);
      }
    }
  }

  /**
   * Accepts only the two name-list macro names and returns false for any other, so the caller adds
   * that element whole. Names already collected are removed from the macro's names parameter,
   * which is rewritten only if something was dropped. Example: names "a, b, c" with b already
   * collected gives "a, c". Then a stores the macro markup and c stores null.
   */
  private boolean handleMacro(final Element macro)
  {
    final String macroName = JSoupMacroDefinitionUtils.parseMacroName(macro);
    if (StringUtils.isBlank(macroName))
    {
      return false;
    }

    switch (macroName)
    {
      case "projectdoc-name-list":
      case "projectdoc-tag-list-macro":
        final String names =
            JSoupMacroDefinitionUtils.getMacroParameter(macro, "names");
        final StringBuilder buffer = new StringBuilder(32);

        boolean dupsFound = false;
        final String[] nameList = Utils.splitByComma(names);
        // The first pass only builds the reduced parameter; the map is not changed until the
        // second pass, so both passes test against the same set of keys.
        for (final String name : nameList)
        {
          if (!originalValues.containsKey(name))
          {
            if (buffer.length() > 0)
            {
              buffer.append(", ");
            }
            buffer.append(name);
          }
          else
          {
            dupsFound = true;
          }
        }

        if (dupsFound)
        {
          JSoupMacroDefinitionUtils.setMacroParameter(macro, "names",
              buffer.toString());
        }

        // Taken after the parameter rewrite, so the stored markup lists only the names that were
        // new.
        String macroAsString = macro.outerHtml();

        for (final String name : nameList)
        {
          if (!originalValues.containsKey(name))
          {
            final CompoundPropertyValue value =
                new CompoundPropertyValue(name, macroAsString);
            originalValues.put(name, value);
            // Only the first new name carries the macro markup; later names get null content,
            // which toString skips, so the macro is emitted once.
            macroAsString = null;
          }
        }
        return true;
      default:
        return false;
    }
  }

  /**
   * Mirrors the original handling without macro detection: a single value stays whole, li items
   * become entries, and anything else is split on the separator.
   */
  private void handleRenderedValue(final Context context)
  {
    final boolean isSingleValue = context.isSingleValue();
    final String rendered = context.getRenderedValue();

    if (isSingleValue)
    {
      addRenderedElement(rendered);
    }
    else
    {
      if (isHtmlListHeuristic(rendered))
      {
        final Element element = parseRenderedValue(rendered);
        // Returns true whenever li elements exist, even if every item was a duplicate, so the
        // separator split is skipped.
        final boolean isHtmlList = splitRenderedListToElements(element);
        if (isHtmlList)
        {
          renderedValuesHtmlListMode = renderedValuesHtmlListMode != null
              ? renderedValuesHtmlListMode.booleanValue()
              : true;
          return;
        }
      }

      renderedValuesHtmlListMode = renderedValuesHtmlListMode != null
          ? renderedValuesHtmlListMode.booleanValue()
          : false;

      final char valueSeparator = context.getValueSeparator();
      for (final String listPart : Utils.splitByChar(rendered, valueSeparator))
      {
        addRenderedElement(listPart);
      }
    }
  }

  private boolean addOriginalElement(final String content)
  {
    final Element element = parseOriginalValue(content);
    return addElement(originalValues, content, element);
  }

  private boolean addRenderedElement(final String content)
  {
    final Element element = parseRenderedValue(content);
    return addElement(renderedValues, content, element);
  }

  /**
   * The element's text is the key. Null content means the element's inner HTML is stored. Returns
   * false and leaves the map unchanged when the key is already present.
   */
  private boolean addElement(
      final Map<String, CompoundPropertyValue> values,
      final String content, final Element liElement)
  {
    final String id = liElement.text();

    if (!values.containsKey(id))
    {
      final String ensuredContent = content != null ? content
          : liElement.html();
      final CompoundPropertyValue value =
          new CompoundPropertyValue(id, ensuredContent);
      values.put(id, value);

      return true;
    }
    else
    {
      return false;
    }
  }

  private boolean isHtmlListHeuristic(final String content)
  {
    return content.contains("<li");
  }

  /**
   * Jsoup wraps the fragment in a document, so the body element holds the parsed content; the
   * original side is configured for XML parsing.
   */
  private static Element parseOriginalValue(final String content)
  {
    final Document document = Jsoup.parse(content);
    JSoupConfigurator.configureXmlParsing(document);

    final Element element = document.body();
    return element;
  }

  /**
   * Same as parseOriginalValue, but configured for HTML parsing to match rendered output.
   */
  private static Element parseRenderedValue(final String content)
  {
    final Document document = Jsoup.parse(content);
    JSoupConfigurator.configureHtmlParsing(document);

    final Element element = document.body();
    return element;
  }

  /**
   * Each item's content is its child nodes' string forms, trimmed and joined without spaces.
   * Example: "<li> <b>x</b> y </li>" gives "<b>x</b>y", keyed "x y".
   */
  private boolean splitRenderedListToElements(final Element rootElement)
  {
    final Elements liElements = rootElement.getElementsByTag("li");

    if (liElements.isEmpty())
    {
      return false;
    }

    for (final Element liElement : liElements)
    {
      final String id = liElement.text();

      if (!renderedValues.containsKey(id))
      {
        final StringBuilder buffer = new StringBuilder(128);
        for (final Node item : liElement.childNodes())
        {
          buffer.append(item.toString().trim());
        }
        final String content = buffer.toString();

        final CompoundPropertyValue value =
            new CompoundPropertyValue(id, content);
        renderedValues.put(id, value);
      }
    }

    return true;
  }

  /**
   * Boolean.TRUE.equals turns a mode that is still null (only single values were added) into
   * comma-joined output. No third value is passed, and the merged type is used.
   */
  DocumentProperty create(final String propertyName)
  {
    final DocumentPropertyValue propertyValue = DocumentPropertyValue
        .createValid(
            toString(
                Boolean.TRUE.equals(originalValuesHtmlListMode),
                originalValues),
            toString(
                Boolean.TRUE.equals(renderedValuesHtmlListMode),
                renderedValues),
            (String) null, type);
    final DocumentProperty documentProperty =
        DocumentProperty.createProperty(propertyName, propertyValue);

    return documentProperty;
  }

  /**
   * Keys are sorted with a TreeSet for a stable order. Example: list mode with keys b and a gives
   * "<ul><li>…a…</li><li>…b…</li></ul>"; comma mode gives "a-content, b-content".
   */
  private String toString(final boolean htmlListMode,
      final Map<String, CompoundPropertyValue> values)
  {
    final StringBuilder buffer = new StringBuilder(values.size() * 16);
    final Set<String> keys = new TreeSet<String>(values.keySet());

    if (htmlListMode)
    {
      buffer.append("<ul>");
    }

    for (final String key : keys)
    {
      final CompoundPropertyValue value = values.get(key);
      final String content = value.getContent();

      if (content == null)
      {
        // Already cleared by previous collection. Content not required.
        continue;
      }

      if (htmlListMode)
      {
        buffer.append("<li>");
      }
      else
      {
        if (buffer.length() > 0)
        {
          buffer.append(", ");
        }
      }
      buffer.append(content);

      if (htmlListMode)
      {
        buffer.append("</li>");
      }
    }

    if (htmlListMode)
    {
      buffer.append("</ul>");
    }

    return buffer.toString();
  }
}
