/*
 * Document property fetcher that reuses one I18NBean passed in at construction. The other services
 * go straight to AbstractDocumentPropertyFetcher, and only summonI18n is overridden.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;

/**
 * Document property fetcher bound to a given internationalization bean.
 */
public class StatefulDocumentPropertyFetcher
    extends AbstractDocumentPropertyFetcher
{
  // ********************************* Fields *********************************

  private final I18NBean i18n;

  // ****************************** Constructors ******************************

  public StatefulDocumentPropertyFetcher(
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager, final XhtmlContentHandler xhtmlContent,
      final I18NBean i18n)
  {
    super(spaceAdminCenter, spaceManager, pageManager, xhtmlContent);
    this.i18n = i18n;
  }

  // ********************************* Methods ********************************

  @Override
  protected I18NBean summonI18n()
  {
    // Returns the same bean on every call, so every lookup through this instance uses one set of
    // translations.
    return i18n;
  }

}
