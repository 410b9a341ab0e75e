/*
 * Default implementation that holds the collaborators needed by blueprint context providers and
 * hands them out through getters. Every collaborator is injected once through the constructor and
 * stored in a final field, so each getter returns the same instance on every call. The one
 * exception is the fragment renderer, which is built in the constructor as a
 * PropertiesDocumentCreator from the injected services and returned in place of a separately
 * injected renderer.
 */
package de.cytetix.projectdoc.atlassian.confluence.blueprint.provider;

import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Default implementation for {@link ContextProviderSupportService}.
 */
public class ContextProviderSupport implements ContextProviderSupportService
{
  // ********************************* Fields *********************************

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final ContentPropertyService contentPropertyService;

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final ProjectdocDocumentService storeService;

  private final ProjectdocUser user;

  private final I18nService i18nService;

  private final BootstrapManager bootstrapManager;

  private final XhtmlContentHandler xhtmlContent;

  private final ProjectdocDoctypeService doctypeService;

  /**
   * Built in the constructor rather than injected; exposed only through getFragmentRenderer as a
   * FragmentRenderer.
   */
  private final PropertiesDocumentCreator renderer;

  // ****************************** Initializer *******************************

  public ContextProviderSupport(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final ContentPropertyService contentPropertyService,
      final PageManager pageManager, final AttachmentManager attachmentManager,
      final ProjectdocDocumentService storeService, final ProjectdocUser user,
      final I18nService i18nService, final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocDoctypeService doctypeService)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.contentPropertyService = contentPropertyService;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.storeService = storeService;
    this.user = user;
    this.i18nService = i18nService;
    this.bootstrapManager = bootstrapManager;
    this.xhtmlContent = xhtmlContent;
    this.doctypeService = doctypeService;
    // Depends on the same space, page, attachment, user, i18n, XHTML and store services held by
    // this class, so the renderer and the getters work with one consistent set of collaborators.
    // Doctype service, content property service and bootstrap manager are not passed to it.
    this.renderer = new PropertiesDocumentCreator(spaceAdminCenter,
        spaceManager, user, i18nService, pageManager, attachmentManager,
        xhtmlContent, storeService);
  }

  // ********************************* Methods ********************************

  @Override
  public ContentPropertyService getContentPropertyService()
  {
    return contentPropertyService;
  }

  @Override
  public SpaceAdminCenter getSpaceAdminCenter()
  {
    return spaceAdminCenter;
  }

  @Override
  public SpaceManager getSpaceManager()
  {
    return spaceManager;
  }

  @Override
  public PageManager getPageManager()
  {
    return pageManager;
  }

  @Override
  public AttachmentManager getAttachmentManager()
  {
    return attachmentManager;
  }

  @Override
  public ProjectdocDocumentService getStoreService()
  {
    return storeService;
  }

  @Override
  public ProjectdocUser getUser()
  {
    return user;
  }

  @Override
  public I18nService getI18nService()
  {
    return i18nService;
  }

  @Override
  public BootstrapManager getBootstrapManager()
  {
    return bootstrapManager;
  }

  @Override
  public XhtmlContentHandler getXhtmlContentHandler()
  {
    return xhtmlContent;
  }

  @Override
  public ProjectdocDoctypeService getDoctypeService()
  {
    return doctypeService;
  }

  /**
   * Returns the PropertiesDocumentCreator built in the constructor, the same instance on every
   * call, typed as FragmentRenderer for callers such as ContextProviderHelper.
   */
  @Override
  public FragmentRenderer getFragmentRenderer()
  {
    return renderer;
  }
}
