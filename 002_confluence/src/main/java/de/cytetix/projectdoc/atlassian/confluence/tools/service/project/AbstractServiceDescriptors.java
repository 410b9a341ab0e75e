/*
 * Base for descriptor sets that keeps a given collection and leaves size to subclasses.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.service.project;

import java.util.Collection;
import java.util.Collections;

/**
 * Default implementation of service descriptors.
 */
public abstract class AbstractServiceDescriptors implements ServiceDescriptors
{
  // ********************************* Fields *********************************

  private final Collection<ServiceDescriptor> descriptors;

  // ***************************** Initialization *****************************

  protected AbstractServiceDescriptors(
      final Collection<ServiceDescriptor> descriptors)
  {
    this.descriptors = descriptors;
  }

  // ********************************* Methods ********************************

  @Override
  public Collection<ServiceDescriptor> getDescriptors()
  {
    // A null collection is reported as an empty immutable list, so callers can iterate without a
    // check; a non-null one is returned as is, not copied.
    if (descriptors != null)
    {
      return descriptors;
    }

    return Collections.emptyList();
  }
}
