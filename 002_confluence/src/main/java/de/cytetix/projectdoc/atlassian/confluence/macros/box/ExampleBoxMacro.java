package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * The implementation of the macro <code>{example-box}...{example-box}</code>
 * that provides a container for a message as an example.
 */
public class ExampleBoxMacro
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
  public ExampleBoxMacro(final CoreMacroServices coreServices,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Example maps to a Confluence tip box with the approve icon and old name "success" when
    // rendered in compatibility mode.
    super(coreServices, "example", "tip", "approve", "success",
        pageBuilderService, spaceAdminCenter, documentService);
  }
}
