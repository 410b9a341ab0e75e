package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * The implementation of the macro <code>{info-box}...{info-box}</code> that
 * provides a container for an informational message.
 */
public class InfoBoxMacro
    extends AbstractBoxMacro
{
  // ******************************** Constructors *******************************

  /**
   * Default constructor.
   *
   * @param coreServices
   *          the superordinate macro services.
   * @param pageBuilderService
   *          the builder for adding CSS information.
   * @param spaceAdminCenter
   *          to get the configuration of the current space.
   * @param documentService
   *          the service to interact with the document from a table.
   */
  public InfoBoxMacro(final CoreMacroServices coreServices,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Info falls back to the Confluence information box with the info icon; the old name is
    // "hint".
    super(coreServices, "info", "information", "info", "hint",
        pageBuilderService, spaceAdminCenter, documentService);
  }
}
