/*
 * Wraps a Confluence ConversionContext and forwards each interface method to it unchanged, so
 * property writes, removals and timeout checks act on the wrapped context itself. Three helpers
 * are added on top of the delegation: isPreview, a general output-type comparison, and
 * getCurrentMacroName, which reads the "macroName" property. A null context is rejected at
 * construction, so every forwarded call has a delegate.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.XhtmlTimeoutException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.impl.content.render.xhtml.analytics.MarshallerMetricsConsumer;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.util.concurrent.Timeout;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

public final class ProjectdocConversionContext implements ConversionContext
{
  private final ConversionContext conversionContext;

  public ProjectdocConversionContext(final ConversionContext conversionContext)
  {
    // Validate.notNull throws a NullPointerException for a null argument and otherwise returns the
    // argument, which is why the check and the assignment fit in one statement.
    this.conversionContext = Validate.notNull(conversionContext);
  }

  @Override  
  public void setProperty(final String name, final Object value)
  {
    // The property is set on the wrapped context, so code that still holds the original, unwrapped
    // context sees the change as well.
    conversionContext.setProperty(name, value);
  }

  @Override  
  public PageContext getPageContext()
  {
    return conversionContext.getPageContext();
  }

  @Override  
  public Object removeProperty(final String name)
  {
    return conversionContext.removeProperty(name);
  }

  @Override  
  public Object getProperty(final String name)
  {
    return conversionContext.getProperty(name);
  }

  @Override  
  public Object getProperty(final String name, final Object defaultValue)
  {
    return conversionContext.getProperty(name, defaultValue);
  }

  @Override  
  public String getPropertyAsString(final String name)
  {
    return conversionContext.getPropertyAsString(name);
  }

  @Override  
  public boolean hasProperty(final String name)
  {
    return conversionContext.hasProperty(name);
  }

  @Override  
  public ContentTree getContentTree()
  {
    return conversionContext.getContentTree();
  }

  @Override  
  public String getOutputDeviceType()
  {
    return conversionContext.getOutputDeviceType();
  }

  @Override  
  public String getOutputType()
  {
    return conversionContext.getOutputType();
  }

  @Override  
  public boolean isAsyncRenderSafe()
  {
    return conversionContext.isAsyncRenderSafe();
  }

  @Override  
  public void disableAsyncRenderSafe()
  {
    conversionContext.disableAsyncRenderSafe();
  }

  @Override  
  public ContentEntityObject getEntity()
  {
    return conversionContext.getEntity();
  }

  @Override
  public String getSpaceKey()
  {
    return conversionContext.getSpaceKey();
  }

  @Deprecated
  @Override  
  public Timeout getTimeout()
  {
    // The deprecated timeout is passed through as is; checkTimeout below also goes to the wrapped
    // context.
    return conversionContext.getTimeout();
  }

  @Override
  public void checkTimeout() throws XhtmlTimeoutException
  {
    conversionContext.checkTimeout();
  }

  @Override  
  public boolean isDiffOrEmail()
  {
    return conversionContext.isDiffOrEmail();
  }

  @Override  
  public void addMarshallerMetricsConsumer(
      final MarshallerMetricsConsumer consumer)
  {
    conversionContext.addMarshallerMetricsConsumer(consumer);
  }

  @Override
  public boolean removeMarshallerMetricsConsumer(
      final MarshallerMetricsConsumer consumer)
  {
    return conversionContext.removeMarshallerMetricsConsumer(consumer);
  }

  @Override
  public Set<MarshallerMetricsConsumer> getMarshallerMetricsConsumers()
  {
    return conversionContext.getMarshallerMetricsConsumers();
  }

  public boolean isPreview()
  {
    // Returns true only when the wrapped context's output type string equals the value of
    // ConversionContextOutputType.PREVIEW.
    return isOutputType(ConversionContextOutputType.PREVIEW);
  }

  public boolean isOutputType(final ConversionContextOutputType type)
      throws NullPointerException
  {
    // equals is called on the type's value, so a null output type from the wrapped context yields
    // false, while a null type argument throws the declared NullPointerException.
    final boolean isOutputType = type.value()
        .equals(conversionContext.getOutputType());
    return isOutputType;
  }

  /**
   * Fetches the name of the current macro.
   *
   * @return the name of the macro currently rendered.
   */
  @Nullable
  public String getCurrentMacroName()
  {
    // The name is read from the wrapped context's "macroName" property, and the result may be
    // null, as the annotation marks.
    final String macroName = conversionContext
        .getPropertyAsString("macroName");
    return macroName;
  }
}
