package de.cytetix.projectdoc.atlassian.confluence.tools.service.project;

import java.util.Collection;

/**
 * Descriptors for service options.
 */
public interface ServiceDescriptors
{
  /**
   * @return the descriptors for implementations for the service.
   */
  Collection<ServiceDescriptor> getDescriptors();

  /**
   * @return the number of implementations for the service.
   */
  int size();
}
