/*
 * Recognizes Javadoc page URLs and turns them back into javadoc macro JSON, the reverse of
 * JavaElementTranslator.toPath. register files the matcher under the keys "javadoc" and
 * "url-javadoc". matchToJson splits the URL suffix at ".html" into a slash-separated type path and
 * an optional anchor, then converts both into a dotted Java element.
 */
package de.cytetix.projectdoc.extension.infosys.macros.javadoc;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.ByUrlMatcher;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.UrlDescriptor;
import de.cytetix.projectdoc.extension.infosys.util.MacroJsonUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JavadocUrlMatcher implements ByUrlMatcher
{
  public void register(final Map<String, ByUrlMatcher> registry)
  {
    registry.put("javadoc", this);
    registry.put("url-javadoc", this);
  }

  public boolean hasSignificantUrl()
  {
    return false;
  }

  public String matchToJson(final SpaceAdminConsole console,
      final UrlDescriptor desc)
  {
    final String relativeUrl = desc.getUrlSuffix();

    final int typeDelimiterIndex = relativeUrl.indexOf(".html");
    // A suffix without ".html" is not a Javadoc page, so the result is null and no macro is
    // produced.
    if (typeDelimiterIndex == -1)
    {
      return null;
    }

    final String type = relativeUrl.substring(0, typeDelimiterIndex);

    final String javaElement;
    final int length = relativeUrl.length();
    // Checks that something follows ".html"; the substring then skips ".html" plus the next
    // character, normally the '#'. "java/util/List.html#add(int,%20Object)" gives
    // "java.util.List.add(int, Object)".
    if (typeDelimiterIndex + 5 < length)
    {
      final String suffix = relativeUrl.substring(typeDelimiterIndex + 6);
      javaElement =
          normalize(type)
              + (StringUtils.isBlank(suffix)
                  ? "" : '.' + normalizeSuffix(suffix));
    }
    else
    {
      javaElement = normalize(type);
    }

    return MacroJsonUtils.createJson(JavadocMacro.MACRO_NAME, desc.getSystemId(),
        javaElement);
  }

  private String normalizeSuffix(final String suffix)
  {
    return StringUtils.replaceEach(suffix, new String[]
      { "+", "%20" }, new String[]
      { " ", " " });
  }

  private String normalize(final String relativeUrl)
  {
    final StringBuilder buffer = new StringBuilder(relativeUrl.length());
    final int length = relativeUrl.length();
    for (int i = 0; i < length; i++)
    {
      final char ch = relativeUrl.charAt(i);
      switch (ch)
      {
      case '/':
        // A leading slash is dropped rather than turned into a dot, so "/java/lang/Object" still
        // gives "java.lang.Object".
        if (i > 0)
        {
          buffer.append('.');
        }
        break;
      case '#':
        if (i + 1 < length)
        {
          buffer.append('.');
        }
        return buffer.toString();
      default:
        buffer.append(ch);
      }
    }
    return buffer.toString();
  }
}
