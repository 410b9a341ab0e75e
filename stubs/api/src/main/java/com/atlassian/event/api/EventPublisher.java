/* Stand-in for the Atlassian platform's EventPublisher (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes events to the registered listeners: every public method annotated with
 * {@link EventListener} whose single parameter type fits the event is called, synchronously, in
 * the order the listeners were registered. An exception of a listener method is logged and the
 * other listeners are still called.
 */
public class EventPublisher
{
  private static final Logger LOG = LoggerFactory.getLogger(EventPublisher.class);

  private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

  /**
   * Registers the listener; registering a registered listener again has no effect.
   */
  public synchronized void register(final Object listener)
  {
    for (final Object registered : listeners)
    {
      if (registered == listener)
      {
        return;
      }
    }
    listeners.add(listener);
  }

  public synchronized void unregister(final Object listener)
  {
    for (int i = 0; i < listeners.size(); i++)
    {
      if (listeners.get(i) == listener)
      {
        listeners.remove(i);
        return;
      }
    }
  }

  public void publish(final Object event)
  {
    for (final Object listener : listeners)
    {
      for (final Method method : listener.getClass().getMethods())
      {
        if (method.isAnnotationPresent(EventListener.class)
            && method.getParameterTypes().length == 1
            && method.getParameterTypes()[0].isInstance(event))
        {
          invoke(listener, method, event);
        }
      }
    }
  }

  private static void invoke(final Object listener, final Method method, final Object event)
  {
    try
    {
      method.setAccessible(true);
      method.invoke(listener, event);
    }
    catch (final InvocationTargetException e)
    {
      LOG.error("Listener " + method + " failed on " + event.getClass().getName(),
          e.getCause());
    }
    catch (final IllegalAccessException e)
    {
      LOG.error("Cannot call listener " + method, e);
    }
  }
}
