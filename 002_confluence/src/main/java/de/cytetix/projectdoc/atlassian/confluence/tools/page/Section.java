/*
 * Describes a projectdoc-section macro to be placed in page storage markup relative to an existing
 * section element. The locator decides which elements match and which position applies.
 * insertRelativeTo puts this descriptor's string form into the page as sibling markup. rename
 * instead rewrites the title of a matched section in place and keeps the old title as its id.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Section extends MacroDescriptor
{
  private final SectionLocator locator;

  private final String title;

  // --- construction ---------------------------------------------------------

  public Section(final SectionLocator locator, final String title)
  {
    this(locator, title, null);
  }

  public Section(final SectionLocator locator, final String title,
      final Map<String, String> parameters)
  {
    super("projectdoc-section");
    this.locator = locator;
    this.title = title;

    // The title always becomes the macro's title parameter. Caller parameters are added afterwards
    // through the same addParameter call, so a "title" entry in the map is applied after it.
    addParameter("title", title);

    if (parameters != null)
    {
      for (Map.Entry<String, String> entry : parameters.entrySet())
      {
        addParameter(entry.getKey(), entry.getValue());
      }
    }
  }

  public static Section create(final SectionLocator.Position position,
      final SectionLocator.SectionRef reference, final String title)
  {
    final SectionLocator locator = new SectionLocator(position, reference);
    return new Section(locator, title);
  }

  public static Section create(final SectionLocator.Position position,
      final SectionLocator.SectionRef reference, final String title,
      final Map<String, String> parameters)
  {
    final SectionLocator locator = new SectionLocator(position, reference);
    return new Section(locator, title, parameters);
  }

  // --- business -------------------------------------------------------------

  public SectionLocator.Position getPosition()
  {
    return locator.getPosition();
  }

  public boolean matches(final Element sectionElement)
  {
    return locator.matches(sectionElement);
  }

  /**
   * Returns the newly inserted element, looked up as the anchor's neighbouring element sibling.
   * DELETE returns null because it only removes the matched element.
   */
  @CheckForNull
  public Element insertRelativeTo(final Element sectionElement)
  {
    switch (locator.getPosition())
    {
    case BEFORE:
    {
      sectionElement.before(toString());
      return sectionElement.previousElementSibling();
    }
    case REPLACE:
    {
      // The new markup is inserted before the old element is removed, so it can still be found as
      // the old element's previous sibling.
      sectionElement.before(toString());
      final Element added = sectionElement.previousElementSibling();

      sectionElement.remove();

      return added;
    }
    case DELETE:
    {
      sectionElement.remove();
      return null;
    }
    // FIRST scans forward from the first sibling for any projectdoc section and inserts before it.
    // If no sibling is a section, it falls back to inserting right after the matched element.
    case FIRST:
    {
      final Element first = sectionElement.firstElementSibling();

      final Element firstSection = findFirstSection(first);
      if (firstSection != null)
      {
        firstSection.before(toString());
        return firstSection.previousElementSibling();
      }
      sectionElement.after(toString());
      return sectionElement.nextElementSibling();
    }
    // LAST mirrors FIRST: it scans backward from the last sibling and inserts after the section it
    // finds, with the same fallback.
    case LAST:
    {
      final Element last = sectionElement.lastElementSibling();

      final Element lastSection = findLastSection(last);
      if (lastSection != null)
      {
        lastSection.after(toString());
        return lastSection.nextElementSibling();
      }
      sectionElement.after(toString());
      return sectionElement.nextElementSibling();
    }
    // Every remaining position inserts directly after the matched element.
    default:
    {
      sectionElement.after(toString());
      return sectionElement.nextElementSibling();
    }
    }
  }

  /**
   * Walks forward through the following element siblings and returns the first section macro, or
   * null once the siblings run out.
   */
  private Element findFirstSection(final Element element)
  {
    if (element == null)
    {
      return null;
    }

    if (isSection(element))
    {
      return element;
    }

    final Element sibling = element.nextElementSibling();
    return findFirstSection(sibling);
  }

  /**
   * Walks backward through the preceding element siblings and returns the nearest section macro,
   * or null.
   */
  private Element findLastSection(final Element element)
  {
    if (element == null)
    {
      return null;
    }

    if (isSection(element))
    {
      return element;
    }

    final Element sibling = element.previousElementSibling();
    return findLastSection(sibling);
  }

  /**
   * A section is an ac:structured-macro element whose ac:name attribute is projectdoc-section;
   * other macros and tags never count.
   */
  private static boolean isSection(final Element element)
  {
    final String tagName = element.tagName();
    if ("ac:structured-macro".equals(tagName))
    {
      final String macroName = element.attr("ac:name");
      return "projectdoc-section".equals(macroName);
    }
    return false;
  }

  /**
   * Returns false and changes nothing when neither the element nor its descendants hold a title
   * parameter. Otherwise only the first match is updated.
   */
  public boolean rename(final Element sectionElement)
  {
    final Elements titleParameters = sectionElement
        .getElementsByAttributeValue("ac:name", "title");
    if (titleParameters.isEmpty())
    {
      return false;
    }

    final Element title = titleParameters.get(0);
    final String oldTitleText = title.text();
    title.text(getParameter("title"));

    // Example: renaming "Summary" to "Overview" sets the title text to "Overview" and writes
    // "Summary" into an id parameter, prepending one if none exists. A blank old title leaves any
    // id as it was.
    if (StringUtils.isNotBlank(oldTitleText))
    {
      final Elements idParameters = sectionElement
          .getElementsByAttributeValue("ac:name", "id");

      if (idParameters.isEmpty())
      {
        final Element idParam = sectionElement.prependElement("ac:parameter");
        idParam.attr("ac:name", "id");
        idParam.text(oldTitleText);
      }
      else
      {
        final Element id = idParameters.get(0);
        id.text(oldTitleText);
      }
    }

    // intro-text is written only when this descriptor carries a non-blank value for it.
    ensureParameter(sectionElement, "intro-text");

    return true;
  }

  /**
   * A blank or absent value changes nothing. Otherwise the first matching parameter's text is
   * replaced, or a new parameter is prepended as the element's first child.
   */
  private void ensureParameter(final Element root,
      final String parameterKey)
  {
    final String parameterValue = getParameter(parameterKey);
    if (StringUtils.isNotBlank(parameterValue))
    {
      final Elements parameters = root.getElementsByAttributeValue("ac:name",
          parameterKey);

      if (parameters.isEmpty())
      {
        final Element param = root.prependElement("ac:parameter");
        param.attr("ac:name", parameterKey);
        param.text(parameterValue);
      }
      else
      {
        final Element parameter = parameters.get(0);
        parameter.text(parameterValue);
      }
    }
  }

  // --- object ---------------------------------------------------------------

  public String toLog()
  {
    // Yields the title followed by the locator's string form, for example "Risks: " plus the
    // locator.
    return title + ": " + locator;
  }
}
