/*
 * Carries an optional base ConversionContext, set through the builder, and turns it into a
 * conversion context for each page whose properties are loaded. With a base context, the new
 * context is copied from it, with or without its trackers. Without one, a plain default context is
 * built from the page alone.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;

import javax.annotation.Nullable;

/**
 * Holds the optional base {@link ConversionContext} used to create the
 * conversion contexts for pages whose properties are loaded.
 */
public class PropertiesLoadContext
{
  protected final ConversionContext baseContext;

  protected PropertiesLoadContext(Builder builder)
  {
    this.baseContext = builder.baseContext;
  }

  public static class Builder
  {
    private ConversionContext baseContext;

    private Builder()
    {
    }

    public static Builder a()
    {
      return new Builder();
    }

    public Builder with(ConversionContext baseContext)
    {
      this.baseContext = baseContext;
      return this;
    }

    public PropertiesLoadContext build()
    {
      return new PropertiesLoadContext(this);
    }
  }

  @Nullable
  public ConversionContext getBaseContext()
  {
    return baseContext;
  }

  public static PropertiesLoadContext createWithContext(
      final ConversionContext conversionContext)
  {
    // Shortcut for the builder; a null context is accepted and sends createContextFor into the
    // default branch.
    return Builder.a().with(conversionContext).build();
  }

  public ConversionContext createContextFor(
      final ContentEntityObject page, final boolean copyTrackers)
  {
    final ConversionContext context;
    if (baseContext != null)
    {
      CopyConversionContextHelper helper =
          copyTrackers ? CopyConversionContextHelper
              .createFromContext(baseContext) : CopyConversionContextHelper
              .createFromContextWithoutTrackers(baseContext);
      context = helper.create(page);
    }
    else
    {
      // Nothing from an outer rendering carries over here; only the page's own context is used.
      context = new DefaultConversionContext(page.toPageContext());
    }
    return context;
  }

  @Override
  public String toString()
  {
    final ContentEntityObject entity =
        baseContext != null ? baseContext.getEntity() : null;
    final String entityId = entity != null ? entity.getIdAsString() : null;
    // Prints the base context's entity id when there is one, for example
    // "PropertiesLoadContext{baseContext for Entity ID=42}", and otherwise leaves the label empty.
    return "PropertiesLoadContext{" +
        "baseContext " + (entityId != null ? "for Entity ID=" + entityId : "") +
        '}';
  }
}
