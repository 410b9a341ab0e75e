/* Stand-in for Confluence's ConversionContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.impl.content.render.xhtml.analytics.MarshallerMetricsConsumer;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.util.concurrent.Timeout;

import java.util.Set;

/**
 * The context of one conversion of storage format: the page context, the entity rendered and
 * named properties shared by the macros of the conversion.
 */
public interface ConversionContext
{
  void setProperty(String name, Object value);

  Object removeProperty(String name);

  Object getProperty(String name);

  Object getProperty(String name, Object defaultValue);

  String getPropertyAsString(String name);

  boolean hasProperty(String name);

  PageContext getPageContext();

  ContentTree getContentTree();

  String getOutputDeviceType();

  String getOutputType();

  boolean isAsyncRenderSafe();

  void disableAsyncRenderSafe();

  ContentEntityObject getEntity();

  String getSpaceKey();

  @Deprecated
  Timeout getTimeout();

  void checkTimeout() throws XhtmlTimeoutException;

  boolean isDiffOrEmail();

  void addMarshallerMetricsConsumer(MarshallerMetricsConsumer consumer);

  boolean removeMarshallerMetricsConsumer(MarshallerMetricsConsumer consumer);

  Set<MarshallerMetricsConsumer> getMarshallerMetricsConsumers();
}
