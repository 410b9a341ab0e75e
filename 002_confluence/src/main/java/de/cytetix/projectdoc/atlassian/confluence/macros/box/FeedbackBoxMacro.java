package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * The implementation of the macro <code>{feedback-box}...{feedback-box}</code>
 * that provides a container for a feedback message.
 */
public class FeedbackBoxMacro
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
  public FeedbackBoxMacro(final CoreMacroServices coreServices,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    // Feedback falls back to a Confluence note box with the warning icon, the same mapping used
    // for the note and labeled boxes.
    super(coreServices, "feedback", "note", "warning", "warning",
        pageBuilderService, spaceAdminCenter, documentService);
  }
}
