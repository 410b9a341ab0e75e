/*
 * Lazily obtains a single project creation service, caches it, and clears the cache when the
 * module or class loader behind it is removed. On first use, if the descriptor's class name loads
 * through this class's loader, Spring builds a tracker-backed factory that supplies the service;
 * otherwise a container lookup by a fixed key is used. Removal notifications only clear the cache,
 * so the next getService call builds it again.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.service.project;

import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Preconditions;

import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectCreationService;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectCreationServiceAccessor;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Supplies the chosen service.
 * <p>
 * The services are loaded based on the class name of the implementation.
 * </p>
 */
public abstract class SingleProjectCreationServiceAccessor
    implements ProjectCreationServiceAccessor
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(SingleProjectCreationServiceAccessor.class);

  private final ApplicationContext applicationContext;

  private final ServiceDescriptor descriptor;

  /**
   * Null until creation succeeds or after a removal; a failed creation stays null, so each later
   * getService call retries.
   */
  private ProjectCreationService service;

  // ***************************** Initialization *****************************

  protected SingleProjectCreationServiceAccessor(
      final ApplicationContext applicationContext,
      final ServiceDescriptors descriptors)
  {
    this.applicationContext = Preconditions.checkNotNull(applicationContext,
        "applicationContext");

    // Zero or two descriptors both throw IllegalArgumentException, and a null argument throws
    // NullPointerException here.
    if (descriptors.size() != 1)
    {
      throw new IllegalArgumentException(
          "Cannot handle more or less than one service: " + descriptors);
    }
    this.descriptor = descriptors.getDescriptors().iterator().next();
  }

  protected SingleProjectCreationServiceAccessor(
      final ApplicationContext applicationContext,
      final ServiceDescriptor descriptor)
  {
    this.applicationContext = Preconditions.checkNotNull(applicationContext,
        "applicationContext");
    this.descriptor = descriptor;
  }

  public void notifyRemovalOf(final ClassLoader classloader)
  {
    // Read once into a local so the checks below work on one instance even if the field is cleared
    // meanwhile.
    final ProjectCreationService localService = service;
    if (localService != null)
    {
      final ClassLoader loader = localService.getClass().getClassLoader();
      // Identity check: the service class was defined by the loader being removed.
      if (loader == classloader)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Unloading service since classloader matches.");
        }
        service = null;
      }
      else
      {
        try
        {
          // The service is also dropped when the removed loader can resolve the descriptor's class
          // name.
          classloader.loadClass(descriptor.getServiceClassName());
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Unloading service since classloader loads service class.");
          }
          service = null;
        }
        catch (final Exception e)
        {
          // the removed classloader does not provide the service; keep it
        }
      }
    }
  }

  public void notifyRemovalOf(final String key)
  {
    // Only the descriptor's own module key clears the cache; any other key, or null, leaves it.
    if (descriptor.matchesModuleKey(key))
    {
      service = null;
    }
  }

  // ********************************* Methods ********************************

  @Override
  @CheckForNull
  public ProjectCreationService getService()
  {
    ProjectCreationService localService = service;
    if (localService == null)
    {
      localService = createService();
      service = localService;
    }

    return localService;
  }

  @CheckForNull
  private ProjectCreationService createService()
  {
    try
    {
      // Null means the class name did not resolve locally, and creation falls through to the
      // container lookup.
      final Class<?> serviceFactoryClass = getServiceFactoryClass();

      if (serviceFactoryClass != null)
      {
        // Constructor autowiring supplies the factory's bundle context, and false turns off
        // dependency checking; the factory may still return null when no service is registered.
        final ProjectCreationServiceFactory serviceFactory =
            (ProjectCreationServiceFactory) applicationContext
                .getAutowireCapableBeanFactory().createBean(
                    serviceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR,
                    false);
        final ProjectCreationService service = serviceFactory.getService();
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Created and autowired service: {}", descriptor.getServiceClassName());
        }
        return service;
      }

      // Fallback path: a lookup by a fixed component key, where a null result is returned and
      // logged only at debug level.
      final ProjectCreationService service = (ProjectCreationService) ContainerManager.getComponent(
          "projectdocProjectCreationService", ProjectCreationService.class);
      if (LOG.isDebugEnabled())
      {
        if (service != null)
        {
          LOG.debug("Fetched service from container manager: {}", descriptor.getServiceClassName());
        }
        else
        {
          LOG.debug("Failed to fetch service from container manager: {}", descriptor.getServiceClassName());
        }
      }
      return service;
    }
    catch (final Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Could create service '{}': {}",
            ProjectCreationService.class.getName(), e.getMessage());
      }
      return null;
    }
  }

  @CheckForNull
  private Class<?> getServiceFactoryClass()
  {
    final String serviceClass = descriptor.getServiceClassName();
    try
    {
      // Only probes that the name resolves; the class is discarded, and the same factory type is
      // returned for any name that loads.
      getClass().getClassLoader().loadClass(serviceClass);
      return ProjectCreationServiceFactory.class;
    }
    catch (final Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot locate service: {}", serviceClass);
      }
      return null;
    }
  }
}
