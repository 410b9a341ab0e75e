/*
 * Holds the Confluence managers and projectdoc services needed to build a document creator, and
 * returns a new PropertiesDocumentCreator on each createCreator call. Nothing is cached between
 * calls, so each caller gets its own creator built from the same injected collaborators.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.service.creator;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * The default creation service.
 */
public class DefaultDocumentCreatorService implements DocumentCreatorService
{
  // ********************************* Fields *********************************

  private final ProjectdocUser user;
  /**
   * These collaborators are passed unchanged to every creator, and none is checked for null here,
   * so a null dependency reaches the creator as is.
   */
  private final SpaceAdminCenter spaceAdminCenter;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final I18nService i18nService;
  private final AttachmentManager attachmentManager;
  private final ProjectdocDocumentService storeService;
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  // ***************************** Initialization *****************************

  public DefaultDocumentCreatorService(final ProjectdocUser user,
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager, final I18nService i18nService,
      final AttachmentManager attachmentManager,
      final ProjectdocDocumentService storeService,
      final XhtmlContentHandler xhtmlContentNoMetrics)
  {
    this.user = user;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.i18nService = i18nService;
    this.attachmentManager = attachmentManager;
    this.storeService = storeService;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
  }

  // ********************************* Methods ********************************

  @Override
  public PropertiesDocumentService createCreator()
  {
    // Arguments follow the creator's own parameter order, which differs from this constructor's
    // order: spaceAdminCenter, spaceManager and user first, then i18nService, pageManager,
    // attachmentManager and the XHTML handler, with the store service last.
    final PropertiesDocumentService creator = new PropertiesDocumentCreator(
        spaceAdminCenter, spaceManager, user, i18nService, pageManager,
        attachmentManager, xhtmlContentNoMetrics, storeService);
    return creator;
  }
}
