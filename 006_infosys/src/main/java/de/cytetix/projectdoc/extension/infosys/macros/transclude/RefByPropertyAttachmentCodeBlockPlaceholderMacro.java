/*
 * Code block macro whose attachment is named by a document property instead of by macro
 * parameters. The lookup reads the rendered property value and parses attachment links out of it.
 * It takes the first file name, or else the normalized value, and looks it up on the macro's
 * entity. fetchCodeContent reads the contents without an encoding parameter and reuses the
 * inherited handleSnippet, so snippet-id and lines work as in the parent. The inherited
 * calcCodeMacroParameters still calls the parent's own private lookup, not this one.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachmentHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachmentLinkParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Includes the contents of an attachment referenced in a document property in a
 * code block.
 */
public class RefByPropertyAttachmentCodeBlockPlaceholderMacro
    extends AttachmentCodeBlockPlaceholderMacro
{
  // ********************************* Fields *********************************

  private static final String PARAM_PROPERTY_REF = "property";

  // ****************************** Methods ***********************************

  /**
   * The default constructor for dependency injection.
   * 
   * @param core
   *          initializes protected fields
   * @param attachmentManager
   *          the manager to work with attachments.
   * @param user
   *          helper to calculate the user information.
   */
  public RefByPropertyAttachmentCodeBlockPlaceholderMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final AttachmentManager attachmentManager, final ProjectdocUser user, final ConfluenceDocumentService confluenceDocumentService)
  {
    super(core, bootstrapManager, attachmentManager, user, confluenceDocumentService);
  }

  // ****************************** Inherited Methods *************************

  @Override
  protected String fetchCodeContent(final ProjectdocMacroContext macroContext)
    throws IOException
  {
    final AttachmentHelper helper =
        new AttachmentHelper(attachmentManager, user);
    // This resolves to this class's private getAttachment, not to the parent's.
    final Attachment attachment = getAttachment(macroContext, helper);
    if (attachment == null)
    {
      // Any failed step of the property lookup ends here with an empty code block.
      return "";
    }

    // Unlike the parent, no encoding parameter is passed here; the helper's own default reading
    // applies.
    final String contents = helper.getAttachmentContents(attachment);
    final String plainSnippet = handleSnippet(macroContext, attachment, contents);
    return plainSnippet;
  }

  // ****************************** Private Methods ***************************

  private Attachment getAttachment(
      final ProjectdocMacroContext macroContext, final AttachmentHelper helper)
  {
    // The "property" parameter names the document property that holds the attachment reference.
    final String propertyName = macroContext.getParameter(PARAM_PROPERTY_REF);
    if (StringUtils.isNotBlank(propertyName))
    {
      // A null document, a missing property or a blank rendered value each make the lookup return
      // null.
      final DocumentWithProperties document = macroContext.getDocument();
      if (document != null)
      {
        final DocumentProperty property = document.getProperty(propertyName);
        if (property != null)
        {
          final String originalValue = property.getRenderedValue();
          if (StringUtils.isNotBlank(originalValue))
          {
            final AttachmentLinkParser parser = new AttachmentLinkParser();
            // Only the first parsed file name is used; further links in the value are ignored.
            final List<String> fileNames = parser.parse(originalValue);
            final String attachmentName;
            if (!fileNames.isEmpty())
            {
              attachmentName = fileNames.get(0);
            }
            else
            {
              // With no link found, the whole normalized value is taken as the file name.
              attachmentName = property.getNormalizedRenderedValue();
            }
            final ContentEntityObject entity = macroContext.getEntity();
            // The name is looked up among the attachments of the macro's entity; the helper may
            // still return null.
            return helper.getAttachment(entity, attachmentName);
          }
        }
      }
    }

    return null;
  }
}
