/*
 * Rewrites every non-blank id attribute in HTML content through the id normalization of the
 * original conversion context, unless the helper is deactivated. The no-argument constructor
 * always activates it, while the macro-context constructor reads a boolean property. Both string
 * entry points parse the content first and hand the root element to the element-based execute,
 * which reports whether any id changed.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UniqueHtmlIdsHelper
{
  private static final String HTML_ID = "id";
  private static final PropertyName ENSURE_UNIQUE_IDS = new PropertyName(
      "projectdoc.html.ensureUniqueElementIds", "ensure-unique-element-ids");

  private boolean activated;

  public UniqueHtmlIdsHelper()
  {
    this.activated = true;
  }

  public UniqueHtmlIdsHelper(final ProjectdocMacroContext context)
  {
    // Stays off unless the property is set to true.
    this.activated = context.getPropertyAsBoolean(ENSURE_UNIQUE_IDS, Boolean.FALSE);
  }

  public boolean execute(final ConversionContext conversionContext,
      final String documentContent)
  {
    if (!activated)
    {
      return false;
    }

    final Element rootElement = JSoupUtils.parseForHtmlBody(documentContent);
    // A null parse result counts as no change.
    if (rootElement == null)
    {
      return false;
    }

    final boolean updated = execute(conversionContext, rootElement);
    return updated;
  }

  public String executeToString(final ConversionContext conversionContext,
      final String documentContent)
  {
    if (!activated)
    {
      return documentContent;
    }

    final Element rootElement = JSoupUtils.parseForHtmlBody(documentContent);
    if (rootElement == null)
    {
      return documentContent;
    }

    final boolean updated = execute(conversionContext, rootElement);
    // Only a changed tree is serialized; otherwise the caller gets back the exact input string.
    if (updated)
    {
      // html() yields the root element's inner markup, not the element's own tag.
      return rootElement.html();
    }

    return documentContent;
  }

  public boolean execute(final ConversionContext conversionContext,
      final Element rootElement)
  {
    if (!activated)
    {
      return false;
    }

    int updateCount = 0;
    final Elements ids = rootElement.getElementsByAttribute(HTML_ID);
    for (final Element element : ids)
    {
      final String id = element.attr(HTML_ID);
      // Blank ids are skipped and left as they are.
      if (StringUtils.isNotBlank(id))
      {
        final String newId = EncodingUtils.normalizeHtmlElementIdInOriginalConversationContext(conversionContext,
            id);
        // An attribute is rewritten and counted only when normalization alters it; if every id is
        // already normalized, the count stays zero and false is returned.
        if (!newId.equals(id))
        {
          element.attr(HTML_ID, newId);
          updateCount++;
        }
      }
    }

    return updateCount > 0;
  }
}
