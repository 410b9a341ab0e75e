/*
 * Wraps a Confluence ConversionContext with a local property layer, so a caller can set, hide or
 * remove properties without changing the wrapped context. Reads check the local map first, then
 * the blocked and deleted names, and only then fall back to the delegate. Everything other than
 * properties is forwarded to the delegate unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlTimeoutException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.impl.content.render.xhtml.analytics.MarshallerMetricsConsumer;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.util.concurrent.Timeout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProjectdocConversionContext implements ConversionContext
{

  // ********************************* Constants ******************************

  /**
   * Value to set for a property to hide the delegate's value of that property.
   */
  public static final Object BLOCK = new Object();

  // ********************************* Fields *********************************

  private final ConversionContext delegate;
  /**
   * Local values; names missing here may fall back to the delegate.
   */
  private final Map<String, Object> properties = new HashMap<>();
  /**
   * Names removed locally. They hide the delegate's value until a non-BLOCK value is set for the
   * name again.
   */
  private final Set<String> deleted = new HashSet<>();
  /**
   * Names hidden through BLOCK. No method here removes a name from this set.
   */
  private final Set<String> blocked = new HashSet<>();

  // ****************************** Initialization ****************************

  public ProjectdocConversionContext(final ConversionContext delegate)
  {
    this.delegate = delegate;
  }

  // ************************************ Methods *****************************

  @Override
  public void setProperty(final String name, final Object value)
  {
    // Passing BLOCK records the name as blocked and leaves any stored local value in place.
    // getProperty still returns that local value, while hasProperty reports false.
    if (BLOCK == value)
    {
      blocked.add(name);
    }
    else
    {
      deleted.remove(name);
      properties.put(name, value);
    }
  }

  @Override
  public Object removeProperty(final String name)
  {
    // Marks the name as deleted so the delegate's value stays hidden. The return value is only the
    // local value, never the delegate's.
    deleted.add(name);
    return properties.remove(name);
  }

  @Override
  public Object getProperty(final String name)
  {
    final Object value = properties.get(name);
    // A locally stored null falls through as if absent, so the delegate's value is returned unless
    // the name is blocked or deleted.
    if (value != null)
    {
      return value;
    }

    if (blocked.contains(name) || deleted.contains(name))
    {
      return null;
    }

    return delegate.getProperty(name);
  }

  @Override
  public Object getProperty(final String name, final Object defaultValue)
  {
    // The default is used whenever the layered lookup yields null, including a blocked or deleted
    // name.
    final Object value = getProperty(name);
    if (value != null)
    {
      return value;
    }

    return defaultValue;
  }

  @Override
  public String getPropertyAsString(final String name)
  {
    final Object value = getProperty(name);
    // Other values are converted with String.valueOf, so an Integer 5 becomes "5"; null stays
    // null.
    if (value instanceof String)
    {
      return (String) value;
    }
    else if (value != null)
    {
      return String.valueOf(value);
    }

    return null;
  }

  @Override
  public boolean hasProperty(final String name)
  {
    // Blocking wins over a local value here. After that, containsKey counts a locally stored null
    // as present.
    if (blocked.contains(name))
    {
      return false;
    }

    final boolean contains = properties.containsKey(name);
    if (contains)
    {
      return true;
    }

    if (deleted.contains(name))
    {
      return false;
    }

    return delegate.hasProperty(name);
  }

  @Override
  public PageContext getPageContext()
  {
    return delegate.getPageContext();
  }

  @Override
  public ContentTree getContentTree()
  {
    return delegate.getContentTree();
  }

  @Override
  public String getOutputDeviceType()
  {
    return delegate.getOutputDeviceType();
  }

  @Override
  public String getOutputType()
  {
    return delegate.getOutputType();
  }

  @Override
  public boolean isAsyncRenderSafe()
  {
    return delegate.isAsyncRenderSafe();
  }

  @Override
  public void disableAsyncRenderSafe()
  {
    delegate.disableAsyncRenderSafe();
  }

  @Override
  public ContentEntityObject getEntity()
  {
    return delegate.getEntity();
  }

  @Override
  public String getSpaceKey()
  {
    return delegate.getSpaceKey();
  }

  @Override
  @Deprecated
  public Timeout getTimeout()
  {
    return delegate.getTimeout();
  }

  @Override
  public void checkTimeout() throws XhtmlTimeoutException
  {
    delegate.checkTimeout();
  }

  @Override
  public boolean isDiffOrEmail()
  {
    return delegate.isDiffOrEmail();
  }

  @Override
  public void addMarshallerMetricsConsumer(
      final MarshallerMetricsConsumer consumer)
  {
    delegate.addMarshallerMetricsConsumer(consumer);
  }

  @Override
  public boolean removeMarshallerMetricsConsumer(
      final MarshallerMetricsConsumer consumer)
  {
    return delegate.removeMarshallerMetricsConsumer(consumer);
  }

  @Override
  public Set<MarshallerMetricsConsumer> getMarshallerMetricsConsumers()
  {
    return delegate.getMarshallerMetricsConsumers();
  }


  /**
   * Hashing and equality are taken from the delegate, so wrapper.equals(delegate) holds whenever
   * the delegate equals itself.
   */
  @Override
  public int hashCode()
  {
    return delegate.hashCode();
  }

  @Override
  public boolean equals(final Object obj)
  {
    return delegate.equals(obj);
  }
}
