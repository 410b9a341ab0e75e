/*
 * Supplies URL-reading transformers that replace `@name` placeholders in CSS with values from
 * `CssSubstitutionTransformer.VariableMap`. `makeResourceTransformer` returns a
 * `PlaceholderTransformer`, which wraps each upstream resource in a
 * `CssSubstitutionDownloadableResource`. That resource's `transform` walks the text with a regex
 * and rebuilds it, replacing only names that map to a non-null value. `makeUrlBuilder` adds
 * nothing to resource URLs and the query params are never read. The output therefore does not vary
 * with anything in the URL.
 */
package de.cytetix.projectdoc.atlassian.confluence.webtransformer;

import com.atlassian.confluence.plugin.webresource.CssSubstitutionTransformer;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.TransformableResource;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.atlassian.webresource.api.prebake.Coordinate;
import com.atlassian.webresource.api.prebake.DimensionAwareTransformerUrlBuilder;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Substitutes the variables from
 * {@link CssSubstitutionTransformer.VariableMap} with their values.
 */
public class CssWebResourceTransformerFactory
    implements WebResourceTransformerFactory
{
  private static class CssSubstitutionDownloadableResource
      extends CharSequenceDownloadableResource
  {
    /**
     * Each resource instance owns one `VariableMap`, and its `getVariableMap(true)` is called on
     * every transform.
     */
    private final CssSubstitutionTransformer.VariableMap variableMap =
        new CssSubstitutionTransformer.VariableMap();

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
      // All lookups for one pass use this single map.
      final Map<String, String> variables = variableMap.getVariableMap(true);
      final Matcher matcher = VARIABLE_PATTERN.matcher(input);

      int offset = 0;
      StringBuilder out = new StringBuilder();
      while (matcher.find())
      {
        // Copies the unmatched text between the previous match end (starting at 0) and this match.
        out.append(input.subSequence(offset, matcher.start()));
        final String token = matcher.group(1);
        // A null result, whether from a missing key or a null entry, falls to the else branch and
        // keeps the full match such as "@foo".
        final String substitution = variables.get(token);
        if (substitution != null)
        {
          out.append(substitution);
        }
        else
        {
          out.append(matcher.group());
        }

        // Advances past the match so neighbouring placeholders like "@a@b" are each handled once.
        offset = matcher.end();
      }
      // An empty builder means no match occurred, so the input is returned as is.
      if (out.length() == 0)
      {
        return input;
      }
      // Adds the text after the last match; without this, everything following the final
      // placeholder would be lost.
      out.append(input.subSequence(offset, input.length()));

      return out;
    }
  }

  private static class PlaceholderTransformer
      implements UrlReadingWebResourceTransformer
  {
    @Override
    public DownloadableResource transform(
        final TransformableResource transformableResource,
        final QueryParams params)
    {
      // Chains onto the upstream resource from `nextResource()`; `params` is not read.
      return new CssSubstitutionDownloadableResource(
          transformableResource.nextResource());
    }
  }

  public TransformerUrlBuilder makeUrlBuilder(
      final TransformerParameters parameters)
  {
    // Both `addToUrl` overloads leave `urlBuilder` untouched, so this transformer contributes no
    // URL parameters, with or without a coordinate.
    return new DimensionAwareTransformerUrlBuilder()
    {
      @Override
      public void addToUrl(final UrlBuilder urlBuilder, final Coordinate coordinate)
      {
        // Nothing to do.
      }

      @Override
      public void addToUrl(final UrlBuilder urlBuilder)
      {
        // Nothing to do.
      }
    };
  }

  @Override
  public UrlReadingWebResourceTransformer makeResourceTransformer(
      final TransformerParameters parameters)
  {
    // A new transformer per call; `parameters` is not used.
    return new PlaceholderTransformer();
  }
}
