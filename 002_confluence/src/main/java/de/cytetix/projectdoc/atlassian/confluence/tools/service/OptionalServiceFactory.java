/*
 * Tracks an OSGi service registered under a type's name and returns the current instance, or null
 * when none is registered. The tracker opens in the constructor and closes in destroy, which
 * Spring calls on disposal, so getService is meant for use between the two.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.service;

import com.google.common.base.Preconditions;

import javax.annotation.CheckForNull;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;

/**
 * Supplies an optional service.
 */
public abstract class OptionalServiceFactory<T> implements DisposableBean
{
  // ********************************* Fields *********************************

  private final Class<T> type;

  private final ServiceTracker tracker;

  // ***************************** Initialization *****************************

  public OptionalServiceFactory(final BundleContext bundleContext,
      final Class<T> type)
  {
    this.type = Preconditions.checkNotNull(type, "type");
    this.tracker = new ServiceTracker(bundleContext, type.getName(), null);
    tracker.open();
  }

  // ********************************* Methods ********************************

  @CheckForNull
  public final T getService()
  {
    // Casting null yields null, and a tracked object of another type throws ClassCastException.
    return type.cast(tracker.getService());
  }

  @Override
  public final void destroy()
  {
    tracker.close();
  }
}
