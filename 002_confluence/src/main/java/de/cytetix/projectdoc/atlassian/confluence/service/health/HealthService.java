package de.cytetix.projectdoc.atlassian.confluence.service.health;

/**
 * Marker interface for health check operations.
 *
 */
public abstract interface HealthService
{
  // intentionally left blank
}
