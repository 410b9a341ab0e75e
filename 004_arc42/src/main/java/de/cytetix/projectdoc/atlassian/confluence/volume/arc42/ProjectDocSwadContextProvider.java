package de.cytetix.projectdoc.atlassian.confluence.volume.arc42;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

/**
 * Sets contextual information for the homepage of an arc42 volume; the section pages below it
 * are created by the {@link SwadDocumentEventListener}.
 */
public class ProjectDocSwadContextProvider extends ProjectDocContextProvider
{
  /**
   * Adds no behaviour of its own; all context comes from ProjectDocContextProvider built on the
   * given support service.
   */
  public ProjectDocSwadContextProvider(
      final ContextProviderSupportService support)
  {
    super(support);
  }
}
