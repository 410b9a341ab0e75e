/* Stand-in for the plugin framework's OsgiServices (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Imports services of other plugins. An imported service is a proxy that, at each call, resolves
 * to the one bean of its type that the host's lookups find (the host's services and every loaded
 * part's beans); the proxies of imported services are not counted.
 */
public final class OsgiServices
{
  // ***** Fields *****

  private static final List<Function<Class<?>, Collection<?>>> LOOKUPS =
      new CopyOnWriteArrayList<>();

  // ***** Constructors *****

  private OsgiServices()
  {}

  // ***** Methods *****

  /**
   * Adds a lookup that answers the beans of a type, e.g. of one part's Spring context; called by
   * the host.
   */
  public static void addServiceLookup(final Function<Class<?>, Collection<?>> lookup)
  {
    LOOKUPS.add(lookup);
  }

  /**
   * Removes a lookup the host added (when the host stops).
   */
  public static void removeServiceLookup(final Function<Class<?>, Collection<?>> lookup)
  {
    LOOKUPS.remove(lookup);
  }

  public static <T> T importOsgiService(final Class<T> type)
  {
    final ProxyFactory factory = new ProxyFactory();
    factory.setTargetSource(new ServiceTargetSource(type));
    if (type.isInterface())
    {
      factory.addInterface(type);
    }
    else
    {
      factory.setProxyTargetClass(true);
    }
    return type.cast(factory.getProxy(type.getClassLoader()));
  }

  // ***** Inner Classes *****

  /**
   * Finds the one bean of the type at each call.
   */
  private static final class ServiceTargetSource implements TargetSource
  {
    private final Class<?> type;

    private ServiceTargetSource(final Class<?> type)
    {
      this.type = type;
    }

    @Override
    public Class<?> getTargetClass()
    {
      return type;
    }

    @Override
    public boolean isStatic()
    {
      return false;
    }

    @Override
    public Object getTarget()
    {
      final Set<Object> services = Collections.newSetFromMap(new IdentityHashMap<>());
      for (final Function<Class<?>, Collection<?>> lookup : LOOKUPS)
      {
        for (final Object bean : lookup.apply(type))
        {
          if (!isImported(bean))
          {
            services.add(bean);
          }
        }
      }
      if (services.size() != 1)
      {
        throw new IllegalStateException("Expected one service of type " + type.getName()
            + ", found " + services.size() + ".");
      }
      return services.iterator().next();
    }

    private static boolean isImported(final Object bean)
    {
      return bean instanceof Advised
          && ((Advised) bean).getTargetSource() instanceof ServiceTargetSource;
    }

    @Override
    public void releaseTarget(final Object target)
    {}
  }
}
