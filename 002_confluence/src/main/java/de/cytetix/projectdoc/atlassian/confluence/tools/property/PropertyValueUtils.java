/*
 * Interprets a document property's rendered value: getValueAsList splits it into items, and
 * isBlock tells whether it counts as block content.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.HtmlDisblocker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility for handling property values.
 */
public class PropertyValueUtils
{
  private PropertyValueUtils()
  {
    // prevent instantiation
  }

  // ********************************* Methods ********************************

  @Nullable
  public static List<String> getValueAsList(
      @Nullable final DocumentProperty property)
  {
    // There are three outcomes: null when there is no property, an empty list for a blank
    // normalized value, and otherwise a fixed-size list.
    if (property == null)
    {
      return null;
    }

    final String stringValue = property.getNormalizedRenderedValue();
    if (StringUtils.isBlank(stringValue))
    {
      return Collections.emptyList();
    }

    final List<String> list;
    // Without the "is-single-value" control the value is split at commas, so "a, b" yields two
    // items. With the control, the whole string is one item even if it contains commas.
    if (!property.hasControl("is-single-value"))
    {
      list = Arrays.asList(Utils.splitByComma(stringValue));
    }
    else
    {
      list = Arrays.asList(new String[] {stringValue });
    }
    return list;
  }

  public static boolean isBlock(final DocumentProperty property)
  {
    // The "is-block" control returns true without inspecting the rendered HTML.
    if (property.hasControl("is-block"))
    {
      return true;
    }
    return HtmlDisblocker.hasBlockElement(property.getRenderedValue());
  }

}
