/*
 * Supplies the title rule for child pages created below a subspace homepage. It reuses the whole
 * blueprint event handling of AbstractCreatePagesEventListener and overrides only createTitle, so
 * each generated page title ends with the homepage title.
 */
package de.cytetix.projectdoc.atlassian.confluence.page.partition;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;

/**
 * Support to create child pages of a subspace homepage whose titles are
 * qualified by the title of the homepage.
 */
public abstract class AbstractCreateChildPagesEventListener
    extends AbstractCreatePagesEventListener
{
  /**
   * Marked deprecated. It passes no space manager, so the parent leaves its space manager null and
   * every created entity gets space id 0.
   */
  @Deprecated
  public AbstractCreateChildPagesEventListener(final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    super(pageManager, contentBlueprintManager, contentBlueprintService,
        localeManager, i18nBeanFactory, contentMarkerSupport);
  }

  /**
   * Forwards all collaborators unchanged. A null spaceManager has the same space id 0 effect as
   * the deprecated constructor.
   */
  public AbstractCreateChildPagesEventListener(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    super(spaceManager, pageManager, contentBlueprintManager,
        contentBlueprintService, localeManager, i18nBeanFactory,
        contentMarkerSupport);
  }

  @Override
  protected String createTitle(final Page subspaceHomepage,
      final String documentName)
  {
    // Appends the homepage title after a dash, which keeps pages of the same document type apart
    // across subspaces. For example, document name "Minutes" under homepage "Project A" gives
    // "Minutes - Project A".
    return documentName + " - " + subspaceHomepage.getTitle();
  }
}
