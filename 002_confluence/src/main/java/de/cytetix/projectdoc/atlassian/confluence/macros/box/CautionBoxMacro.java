package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * The implementation of the macro <code>{caution-box}...{caution-box}</code>
 * that provides a container for a message as a caution message.
 */
public class CautionBoxMacro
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
  public CautionBoxMacro(final CoreMacroServices coreServices,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Arguments after the services: own box type, Confluence fallback box type, fallback icon, old
    // name. A caution renders as a Confluence warning box with the error icon.
    super(coreServices, "caution", "warning", "error", "problem",
        pageBuilderService, spaceAdminCenter, documentService);
  }
}
