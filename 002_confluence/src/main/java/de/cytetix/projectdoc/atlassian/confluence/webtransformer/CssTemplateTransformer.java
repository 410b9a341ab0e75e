/*
 * Replaces `@name` placeholders in CSS text with values from a map that is rebuilt on every
 * transform call. `transform` wraps each incoming resource in a
 * `CssSubstitutionDownloadableResource`, whose own `transform` scans the text with a regex. That
 * scan looks up each captured name in the map from `VariableMap`. The map holds the context path
 * of the calling thread's request, so output depends on which thread runs it. Names with no entry
 * or a null value are copied through verbatim.
 */
package de.cytetix.projectdoc.atlassian.confluence.webtransformer;

import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * A web resource transformer that substitutes placeholders in CSS.
 *
 * @see VariableMap
 */
@Deprecated
public class CssTemplateTransformer implements WebResourceTransformer
{
  /**
   * Provides the values for the <code>@VARIABLE</code> placeholders.
   */
  private static class VariableMap
  {
    public VariableMap()
    {
    }

    /**
     * Builds a fresh insertion-ordered map per call; the `emitSoyWarning` flag is never read here.
     */
    public Map<String, String> getVariableMap(final boolean emitSoyWarning)
    {
      // Read from a thread-local request cache, so the value depends on the thread making the
      // call.
      String contextPath =
          RequestCacheThreadLocal.getContextPath();
      if (contextPath == null)
      {
        // fall back to the root path if no context path is known
        contextPath = "/";
      }

      final Map<String, String> result = new LinkedHashMap<String, String>();

      result.put("contextPath", contextPath);
      // A null value is treated by `transform` like a missing key, so "@lilolo" is left in the CSS
      // unchanged.
      result.put("lilolo", null);

      return result;
    }
  }

  static class CssSubstitutionDownloadableResource
      extends CharSequenceDownloadableResource
  {
    private final VariableMap variableMap = new VariableMap();

    private static final Pattern VARIABLE_PATTERN =
        Pattern.compile("@([a-zA-Z][a-zA-Z0-9_]*)");

    public CssSubstitutionDownloadableResource(
        final DownloadableResource originalResource)
    {
      super(originalResource);
    }

    @Override
    protected CharSequence transform(final CharSequence input)
    {
      final Map<String, String> variables = variableMap.getVariableMap(true);
      final Matcher matcher = VARIABLE_PATTERN.matcher(input);

      int offset = 0;
      StringBuilder out = new StringBuilder();
      while (matcher.find())
      {
        // Copies the text between the end of the previous match (initially 0) and the start of
        // this one.
        out.append(input.subSequence(offset, matcher.start()));
        final String token = matcher.group(1);
        final String substitution = variables.get(token);
        if (substitution != null)
        {
          out.append(substitution);
        }
        else
        {
          out.append(matcher.group());
        }

        // Moves past the match so the next copy, or the final tail, starts right after it.
        offset = matcher.end();
      }
      // When no placeholder was found the builder is still empty, and the original sequence is
      // returned without copying.
      if (out.length() == 0)
      {
        return input;
      }
      // Appends the tail after the last match, e.g. "a{b:@contextPath}" with context path "/"
      // yields "a{b:" + "/" + "}".
      out.append(input.subSequence(offset, input.length()));

      return out;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see WebResourceTransformer#transform(Element,ResourceLocation,
   *      String, DownloadableResource)
   */
  @Override
  public DownloadableResource transform(final Element configElement,
      final ResourceLocation location, final String filePath,
      final DownloadableResource nextResource)
  {
    // Each call wraps the next resource in a new instance; the config element, location and file
    // path are not used.
    return new CssSubstitutionDownloadableResource(nextResource);
  }
}
