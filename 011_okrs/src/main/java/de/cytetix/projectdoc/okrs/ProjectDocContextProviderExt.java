/*
 * Subclass of the projectdoc context provider that only passes the support service to its parent
 * and adds no behaviour of its own.
 */
package de.cytetix.projectdoc.okrs;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

public class ProjectDocContextProviderExt extends ProjectDocContextProvider
{
  public ProjectDocContextProviderExt(ContextProviderSupportService support)
  {
    super(support);
  }

}
