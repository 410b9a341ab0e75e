/*
 * Exposes the parent projectdoc context provider under this package by subclassing it without
 * overriding any behavior.
 */
package de.cytetix.projectdoc.extension.bookmarklets.page;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

public class ProjectDocContextProviderExt extends ProjectDocContextProvider {
  @Deprecated
  public ProjectDocContextProviderExt(final ContextProviderSupportService support) {
    // The sole constructor hands the support service to the parent unchanged.
    super(support);
  }
}
