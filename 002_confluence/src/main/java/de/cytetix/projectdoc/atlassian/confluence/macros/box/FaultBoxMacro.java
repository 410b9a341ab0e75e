package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * The implementation of the macro <code>{fault-box}...{fault-box}</code> that
 * provides a container for a fault to be displayed.
 */
public class FaultBoxMacro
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
  public FaultBoxMacro(final CoreMacroServices coreServices,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Fault uses the same fallback as caution: warning box, error icon and old name "problem";
    // only the native box type differs.
    super(coreServices, "fault", "warning", "error", "problem",
        pageBuilderService, spaceAdminCenter, documentService);
  }
}
