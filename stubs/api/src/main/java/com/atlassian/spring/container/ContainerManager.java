/* Stand-in for the Atlassian platform's ContainerManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.spring.container;

import org.springframework.beans.factory.BeanFactory;

/**
 * Looks up components of the host's container by name.
 */
public final class ContainerManager
{
  private static volatile BeanFactory beanFactory;

  private ContainerManager()
  {}

  /**
   * Sets the container the host asks; called by the host.
   */
  public static void setBeanFactory(final BeanFactory factory)
  {
    beanFactory = factory;
  }

  /**
   * Returns the component with the name and type, or {@code null} if the container has none.
   */
  public static Object getComponent(final String name, final Class<?> type)
  {
    final BeanFactory factory = beanFactory;
    return factory != null && factory.containsBean(name) && factory.isTypeMatch(name, type)
        ? factory.getBean(name, type) : null;
  }
}
