/*
 * Holds, for one rendering, the id of a transcluded document and a CSS class for highlighting it,
 * stored in the conversion context under the class name. An instance is built with
 * Builder.a(documentId) and optionally withHighlightCssClass, then stored with putTo. Renderers
 * ask getCssClassFor with a document id and get the class only when that id matches the stored
 * one. A missing entry, an entry of another type or a different id all yield null.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class TransclusionContext
{
  public static final String                       KEY =
      TransclusionContext.class.getName();

  public static final class Builder
  {
    private final long documentId;

    private String              highlightCssClass;

    private Builder(final long documentId)
    {
      this.documentId = documentId;
    }

    public static Builder a(final long documentId)
    {
      return new Builder(documentId);
    }

    public Builder withHighlightCssClass(final String highlightCssClass)
    {
      this.highlightCssClass = highlightCssClass;
      return this;
    }

    public TransclusionContext build()
    {
      return new TransclusionContext(this);
    }
  }

  private final long                    documentId;

  private final String                    highlightCssClass;

  private TransclusionContext(final Builder builder)
  {
    this.documentId = builder.documentId;
    // highlightCssClass stays null unless withHighlightCssClass was called, and getCssClassFor
    // then returns null even for a matching id.
    this.highlightCssClass = builder.highlightCssClass;
  }

  public String getHighlightCssClass()
  {
    return highlightCssClass;
  }

  @Nullable
  public static TransclusionContext getFrom(
      final ConversionContext conversionContext)
  {
    final Object object = conversionContext.getProperty(KEY);
    // The instanceof check also rejects null, so an absent key and a foreign object under the same
    // key both fall through to null.
    if (object instanceof TransclusionContext)
    {
      final TransclusionContext transclusionContext =
          (TransclusionContext) object;
      return transclusionContext;
    }
    return null;
  }

  public static void putTo(final ConversionContext conversionContext,
      final TransclusionContext transclusionContext)
  {
    conversionContext.setProperty(KEY, transclusionContext);
  }

  @Nullable
  public static String getCssClassFor(
      final ConversionContext conversionContext, final long documentId)
  {
    final TransclusionContext transclusionContext = getFrom(conversionContext);
    if (transclusionContext != null
        && transclusionContext.documentId == documentId)
    {
      return transclusionContext.getHighlightCssClass();
    }

    return null;
  }

  @Override
  public String toString()
  {
    // Reflection lists both fields, for example
    // TransclusionContext[documentId=42,highlightCssClass=hl].
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }

}
