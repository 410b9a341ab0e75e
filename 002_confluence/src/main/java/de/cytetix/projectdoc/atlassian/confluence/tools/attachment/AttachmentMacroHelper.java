/*
 * Finds the page and the attachment a macro refers to, using the macro's parameters.
 * getContentEntityObject resolves the "page" parameter to a document and otherwise uses the entity
 * being rendered. getAttachment passes that content and the "name" parameter to AttachmentHelper,
 * which checks view permissions.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;

import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

/**
 * Supports macros using attachments.
 */
public class AttachmentMacroHelper {
  private static final String PARAM_ATTACHMENT_DOCUMENT = "page";

  private static final String PARAM_ATTACHMENT_FILENAME = "name";

  private final ConfluenceDocumentService confluenceDocumentService;

  public AttachmentMacroHelper(
      final ConfluenceDocumentService confluenceDocumentService) {
    this.confluenceDocumentService = confluenceDocumentService;
  }

  public Attachment getAttachment(final ProjectdocMacroContext macroContext,
      final AttachmentHelper helper) {
    final ContentEntityObject entity = getContentEntityObject(macroContext);

    final String attachmentFilename = macroContext
        .getParameter(PARAM_ATTACHMENT_FILENAME);

    // If the name is blank or matches no current attachment, the helper falls back to the earliest
    // created viewable text attachment. It returns null when permissions or matches are lacking.
    final Attachment attachment = helper.getAttachment(entity,
        attachmentFilename);
    return attachment;
  }

  public ContentEntityObject getContentEntityObject(
      final ProjectdocMacroContext macroContext) {
    final ContentEntityObject page;
    final String attachmentDocument = macroContext
        .getParameter(PARAM_ATTACHMENT_DOCUMENT);
    if (attachmentDocument != null) {
      final ConfluenceDocument confluenceDocument = confluenceDocumentService
          .createConfluenceDocument(macroContext.getConversionContext(),
              macroContext.getBody(), attachmentDocument);
      // A page reference that cannot be resolved falls back to the current entity instead of
      // failing.
      if (confluenceDocument == null) {
        page = macroContext.getConversionContext().getEntity();
      } else {
        page = confluenceDocument.getPage();
      }
    } else {
      page = macroContext.getConversionContext().getEntity();
    }
    return page;
  }
}
