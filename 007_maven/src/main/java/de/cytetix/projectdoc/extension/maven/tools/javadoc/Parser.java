/*
 * Rewrites Javadoc inline tags such as {@code}, {@link} and {@docRoot} in one string into HTML
 * text, copying every other character unchanged. parse appends to a buffer field that is never
 * reset, so each Parser serves a single call.
 */
package de.cytetix.projectdoc.extension.maven.tools.javadoc;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

final class Parser {
  private final String input;

  private final StringBuilder buffer;

  private final int length;

  private final ParserContext context;

  Parser(final String input, final ParserContext context) {
    this.input = input;
    this.buffer = new StringBuilder(input.length() + 48);
    this.length = input.length();
    this.context = context;
  }

  String parse() {
    for (int i = 0; i < length; i++) {
      final char ch = input.charAt(i);

      if ('{' == ch) {
        // Fewer than three characters after the brace cannot hold a tag, so the rest is copied
        // verbatim and parsing ends; "{@a}" at index 0 of a four-character input is still parsed.
        if (i + 3 >= length) {
          buffer.append(input.substring(i));

          return buffer.toString();
        } else {
          final char tagSign = input.charAt(i + 1);
          if ('@' == tagSign) {
            final String content = readContent(i + 2);
            final String replacement = replace(content);
            buffer.append(replacement);

            // Skips the "@" and the tag body, and the loop increment then passes the closing
            // brace: for "{@code x}" at 0 the content is "code x", i becomes 8, then 9. An
            // unclosed tag pushes i past the end, which ends the loop.
            i += content.length() + 2;
          } else {
            buffer.append(ch);
          }
        }
      } else {
        buffer.append(ch);
      }
    }

    return buffer.toString();
  }

  private String readContent(final int i) {
    for (int j = i; j < length; j++) {
      final char ch = input.charAt(j);

      if ('}' == ch) {
        final String content = input.substring(i, j);
        return content;
      }
    }

    final String content = input.substring(i);

    return content;
  }

  private String replace(final String content) {
    final int tagNameEndIndex = content.indexOf(' ');
    // The body is split only at the first space that has text after it; otherwise the whole body
    // is the tag name with empty arguments, as for "inheritDoc".
    if (tagNameEndIndex != -1 && tagNameEndIndex + 1 < content.length()) {
      final String tagName = content.substring(0, tagNameEndIndex);
      final String arguments = content.substring(tagNameEndIndex + 1);
      final String replace = replace(tagName, arguments);
      return replace;
    }

    return replace(content, "");
  }

  private String replace(final String tagName, final String arguments) {
    final String replace;
    switch (tagName) {
      case "code":
        replace = "<code>" + EncodingUtils.htmlEncode(arguments) + "</code>";
        break;
      case "docroot":
      case "docRoot":
        replace = context.getDocRoot();
        break;

      case "link": {
        final String normalized = normalizedLink(arguments);
        replace = "<code>" + normalized + "</code>";
        break;
      }

      case "linkplain":
        replace = normalizedLink(arguments);
        break;
      case "literal":
        replace = EncodingUtils.htmlEncode(arguments);
        break;

      case "inheritDoc":
        replace = "";
        break;

      case "value": {
        if (arguments.length() < 2) {
          replace = arguments;
        } else {
          // "#MAX" becomes "MAX", while "Foo#MAX" becomes "Foo.MAX".
          replace = replaceHashMark(arguments, arguments);
        }
        break;
      }

      default:
        // Unknown tags are rebuilt with one space before the arguments, so "{@foo}" comes out as
        // "{@foo }".
        replace = "{@" + tagName + ' ' + arguments + '}';
        break;
    }

    return replace;
  }

  private String normalizedLink(final String arguments) {
    final String link = calcLink(arguments);
    return link.trim();
  }

  private String calcLink(final String arguments) {
    final String normalized = arguments.trim();

    // "Foo#bar(int)" becomes "Foo.bar(int)", while "Foo#bar(int) the bar" yields the label " the
    // bar", which normalizedLink trims afterwards.
    final int closingBracketIndex = normalized.indexOf(')');
    if (closingBracketIndex != -1) {
      if (closingBracketIndex == normalized.length() - 1) {
        return normalized.replace('#', '.');
      }

      final String label = normalized.substring(closingBracketIndex + 1);
      if (StringUtils.isNotBlank(label)) {
        return label;
      }

      return normalized.substring(0, closingBracketIndex);
    }

    final int length = normalized.length();

    for (int i = 0; i < length; i++) {
      final char ch = normalized.charAt(i);

      // Without parentheses the first whitespace ends the reference, so "Foo#bar the bar" yields
      // "the bar".
      if (Character.isWhitespace(ch) && i + 1 < length) {
        final String label = normalized.substring(i + 1).trim();
        if (StringUtils.isNotBlank(label)) {
          return label;
        }

        final String link = normalized.substring(0, i);
        return link.replace('#', '.');
      }
    }

    return replaceHashMark(arguments, normalized);
  }

  private static String replaceHashMark(final String arguments,
      final String normalized) {
    if (!arguments.isEmpty() && arguments.charAt(0) == '#') {
      return arguments.substring(1);
    }

    return normalized.replace('#', '.');
  }

}
