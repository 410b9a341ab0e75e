/*
 * Parses a select entry of the form name{template} into a SelectedProperty with no link and a
 * compiled RenderTemplate. It returns null for blank input or when no usable brace pair and name
 * are found.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SelectTemplateParser
{
  @Nullable
  public static SelectedProperty parseTemplate(@Nullable final String input)
  {
    if (StringUtils.isNotBlank(input))
    {
      final int startIndex = input.indexOf('{');
      if (startIndex != -1)
      {
        final int nameEndIndex = calcNameEndIndex(startIndex, input);
        final int endIndex = calcEndIndex(input);
        // The specification between the braces must be non-empty, and the name must span at least
        // one character position.
        if (endIndex > startIndex + 1 && nameEndIndex >= 1)
        {
          // The name starts at index 1, skipping the leading character; for example, "#Title{x}"
          // gives the name "Title" and the specification "x".
          final String name = input.substring(1, nameEndIndex);
          if (StringUtils.isNotBlank(name))
          {
            final String specification = input.substring(startIndex + 1, endIndex);
            final RenderTemplate template = RenderTemplate.compile(specification);
            return new SelectedProperty(name, LinkType.NO_LINK, template);
          }
        }
      }
    }

    return null;
  }

  private static int calcNameEndIndex(final int startIndex,
      final String input)
  {
    // A backslash directly before '{' is excluded from the name.
    if (startIndex > 0 && input.charAt(startIndex - 1) == '\\')
    {
      return startIndex - 1;
    }

    return startIndex;
  }

  private static int calcEndIndex(final String input)
  {
    final int indexEndBracket = input.lastIndexOf('}');
    final int possibleIndexEscapeSign = indexEndBracket - 1;
    // The last '}' closes the specification, and a backslash just before it is cut off. Without
    // any '}' the index is -1, so the end check fails.
    if (possibleIndexEscapeSign >= 0
        && possibleIndexEscapeSign < input.length() && input
        .charAt(possibleIndexEscapeSign) == '\\')
    {
      return possibleIndexEscapeSign;
    }
    else
    {
      return indexEndBracket;
    }
  }
}
