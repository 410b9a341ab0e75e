/* Stand-in for Confluence's DefaultConversionContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.impl.content.render.xhtml.analytics.MarshallerMetricsConsumer;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.util.concurrent.Timeout;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A conversion context on a render context: entity, space and output type come from the render
 * context, properties are kept here. The stand-in renders without time limit and without
 * content tree.
 */
public class DefaultConversionContext implements ConversionContext
{
  // ********************************* Constants ******************************

  private static final String OUTPUT_DEVICE_TYPE = "desktop";

  // ********************************* Fields *********************************

  private final RenderContext renderContext;
  private final Map<String, Object> properties = new HashMap<>();
  private final Set<MarshallerMetricsConsumer> marshallerMetricsConsumers =
      new LinkedHashSet<>();
  private boolean asyncRenderSafe = true;

  // ****************************** Initialization ****************************

  public DefaultConversionContext(final RenderContext renderContext)
  {
    this.renderContext = renderContext;
  }

  // ********************************* Methods ********************************

  @Override
  public void setProperty(final String name, final Object value)
  {
    properties.put(name, value);
  }

  @Override
  public Object removeProperty(final String name)
  {
    return properties.remove(name);
  }

  @Override
  public Object getProperty(final String name)
  {
    return properties.get(name);
  }

  @Override
  public Object getProperty(final String name, final Object defaultValue)
  {
    final Object value = properties.get(name);
    return value != null ? value : defaultValue;
  }

  @Override
  public String getPropertyAsString(final String name)
  {
    final Object value = properties.get(name);
    return value != null ? value.toString() : null;
  }

  @Override
  public boolean hasProperty(final String name)
  {
    return properties.containsKey(name);
  }

  @Override
  public PageContext getPageContext()
  {
    return PageContext.class.isInstance(renderContext)
        ? PageContext.class.cast(renderContext)
        : null;
  }

  @Override
  public ContentTree getContentTree()
  {
    return null;
  }

  @Override
  public String getOutputDeviceType()
  {
    return OUTPUT_DEVICE_TYPE;
  }

  @Override
  public String getOutputType()
  {
    return renderContext.getOutputType();
  }

  @Override
  public boolean isAsyncRenderSafe()
  {
    return asyncRenderSafe;
  }

  @Override
  public void disableAsyncRenderSafe()
  {
    asyncRenderSafe = false;
  }

  @Override
  public ContentEntityObject getEntity()
  {
    return renderContext.getEntity();
  }

  @Override
  public String getSpaceKey()
  {
    return renderContext.getSpaceKey();
  }

  /**
   * Always null in this stub, unlike Confluence, which gives the Timeout that limits the rendering
   * time.
   */
  @Override
  @Deprecated
  public Timeout getTimeout()
  {
    return null;
  }

  /**
   * Never throws in this stub, unlike Confluence, whose checkTimeout throws XhtmlTimeoutException
   * once the rendering time limit has run out.
   */
  @Override
  public void checkTimeout()
  {
    // no time limit.
  }

  @Override
  public boolean isDiffOrEmail()
  {
    final String outputType = getOutputType();
    return ConversionContextOutputType.DIFF.value().equals(outputType)
        || ConversionContextOutputType.EMAIL.value().equals(outputType);
  }

  @Override
  public void addMarshallerMetricsConsumer(final MarshallerMetricsConsumer consumer)
  {
    marshallerMetricsConsumers.add(consumer);
  }

  @Override
  public boolean removeMarshallerMetricsConsumer(final MarshallerMetricsConsumer consumer)
  {
    return marshallerMetricsConsumers.remove(consumer);
  }

  @Override
  public Set<MarshallerMetricsConsumer> getMarshallerMetricsConsumers()
  {
    return marshallerMetricsConsumers;
  }
}
