package de.cytetix.projectdoc.atlassian.confluence.volume.arc42;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

/**
 * Base of the context providers of the section pages of an arc42 document. Each section provider
 * names its template by {@link #calcShortKey}; name and short description of a section page are
 * derived from that key unless the context already holds a name (as it does for the pages the
 * volume's event listener creates).
 */
public abstract class AbstractProjectDocSwadSectionContextProvider
    extends AbstractProjectDocSectionContextProvider
{
  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   *
   * @param support common support service for all context providers
   */
  protected AbstractProjectDocSwadSectionContextProvider(
      final ContextProviderSupportService support)
  {
    super(support);
  }

  // ********************************* Methods ********************************

  /**
   * Only the sections of the arc42 document derive their name from the template key; the
   * template label is not consulted.
   */
  @Override
  protected boolean matchesTemplateLabel(final String templateLabel)
  {
    // The label argument is ignored. Only isSwadSection decides, so a subclass that keeps the
    // default never derives its name from the template key.
    return isSwadSection();
  }

  /**
   * Tells whether the page is one of the numbered sections of the arc42 document; pages that are
   * no section (like the overview) keep the name they are given.
   */
  protected boolean isSwadSection()
  {
    // Providers of numbered sections override this to return true. The default false keeps
    // whatever name the context already holds.
    return false;
  }
}
