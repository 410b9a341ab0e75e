/*
 * Abstract base that adds nothing to ProjectDocContextProvider; its only constructor hands the
 * ContextProviderSupportService straight to the superclass, so subclasses must supply one.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

public abstract class AbstractProjectDocContextProviderExt
    extends ProjectDocContextProvider
{
  public AbstractProjectDocContextProviderExt(
      final ContextProviderSupportService support)
  {
    super(support);
  }
}
