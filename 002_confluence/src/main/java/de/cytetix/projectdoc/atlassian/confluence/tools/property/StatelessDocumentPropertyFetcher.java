/*
 * Document property fetcher, exposed as a DocumentPropertyFetcherService, that keeps no I18NBean
 * of its own. It stores an I18nService and passes the other services straight to
 * AbstractDocumentPropertyFetcher.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;

/**
 * Default implementation of {@link DocumentPropertyFetcherService}.
 */
public class StatelessDocumentPropertyFetcher
    extends AbstractDocumentPropertyFetcher
    implements DocumentPropertyFetcherService
{
  // ********************************* Fields *********************************

  private final I18nService i18nService;

  // ****************************** Constructors ******************************

  public StatelessDocumentPropertyFetcher(
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager, final XhtmlContentHandler xhtmlContent,
      final I18nService i18nService)
  {
    super(spaceAdminCenter, spaceManager, pageManager, xhtmlContent);
    this.i18nService = i18nService;
  }

  // ********************************* Methods ********************************

  @Override
  protected I18NBean summonI18n()
  {
    // Calls createI18n each time instead of caching a bean, so each call gets whatever bean the
    // service supplies at that moment. The stateful variant, by contrast, fixes its bean at
    // construction.
    return i18nService.createI18n();
  }

}
