/*
 * Bundles the services a blueprint context provider needs behind one interface. A provider then
 * takes a single collaborator instead of a dozen constructor arguments. It declares accessors
 * only; each getter hands out one service and adds no behaviour. ProjectDocContextProvider, for
 * example, reaches the doctype service through getDoctypeService to adjust a document's name.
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
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Provides the services blueprint context providers need, so a provider takes one collaborator
 * instead of many.
 */
public interface ContextProviderSupportService
{
  ContentPropertyService getContentPropertyService();

  SpaceAdminCenter getSpaceAdminCenter();

  SpaceManager getSpaceManager();

  PageManager getPageManager();

  AttachmentManager getAttachmentManager();

  /**
   * Returns the ProjectdocDocumentService, whatever the getter's name suggests.
   */
  ProjectdocDocumentService getStoreService();

  ProjectdocUser getUser();

  I18nService getI18nService();

  BootstrapManager getBootstrapManager();

  XhtmlContentHandler getXhtmlContentHandler();

  ProjectdocDoctypeService getDoctypeService();

  FragmentRenderer getFragmentRenderer();
}
