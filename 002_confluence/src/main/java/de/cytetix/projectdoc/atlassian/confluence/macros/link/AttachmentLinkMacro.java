/*
 * Renders an inline HTML anchor to an attachment chosen through the macro's parameters. execute
 * resolves the attachment for the requesting user via AttachmentMacroHelper and AttachmentHelper.
 * It then builds a relative canonical download URL without a version and adds an optional download
 * attribute, a data attribute holding the file name, and the label text. Nothing is rendered when
 * no attachment is found.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.link;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.cytetix.projectdoc.atlassian.confluence.macro.ProjectdocMacro;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachmentHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachmentMacroHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Adds a link that references an attachment on the given document.
 */
public class AttachmentLinkMacro extends ProjectdocMacro
{
  // **********************************************************************************************
  // * Constants.
  // **********************************************************************************************

  private static final String PARAM_DOWNLOAD_NAME = "download";

  /**
   * The parameter to get the label from the macro.
   */
  private static final String PARAM_LABEL = "label";

  // **********************************************************************************************
  // * Fields.
  // **********************************************************************************************

  private final AttachmentManager attachmentManager;

  /**
   * Supplies the base URL that is prefixed to each attachment's download path.
   */
  private final ApplicationProperties applicationProperties;

  // **********************************************************************************************
  // * Construction and initialization.
  // **********************************************************************************************

  /**
   * Constructs a new object.
   *
   * @param user
   *          the user.
   * @param services
   *          the core macro services.
   */
  public AttachmentLinkMacro(final ProjectdocUser user,
      final CoreMacroServices services)
  {
    super(user, services);
    this.attachmentManager = services.getAttachmentManager();
    this.applicationProperties = services.getApplicationProperties();
  }

  // **********************************************************************************************
  // * Macro
  // **********************************************************************************************

  /**
   * {@inheritDoc}
   *
   * @see com.atlassian.confluence.macro.Macro#getBodyType()
   */
  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.atlassian.confluence.macro.Macro#getOutputType()
   */
  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  // **********************************************************************************************
  // * ProjectdocMacro
  // **********************************************************************************************

  @Override
  protected boolean renderCurrentDocument()
  {
    // execute never reads currentDocument, and this override returns false for the base class's
    // current-document rendering.
    return false;
  }

  /**
   * Renders a link to the referenced attachment.
   *
   * @param user
   *          the user that accesses the macro.
   * @param macroContext
   *          provides access to the context of the macro and how the macro
   *          was configured.
   * @param currentDocument
   *          the document the macro was specified in.
   * @return the HTML to replace the macro with.
   */
  @Override
  protected String execute(final ProjectdocUser user,
      final ProjectdocMacroContext macroContext,
      @Nullable
      final RenderingPropertiesDocument currentDocument)
  {
    // The helper is built per call with the requesting user, so attachment lookup is tied to
    // whoever views the page.
    final AttachmentHelper helper =
        new AttachmentHelper(attachmentManager, user);
    final AttachmentMacroHelper attachmentMacroHelper =
        new AttachmentMacroHelper(confluenceDocumentService());
    final Attachment attachment =
        attachmentMacroHelper.getAttachment(macroContext, helper);
    // An unresolved attachment produces empty output rather than an error message.
    if (attachment == null)
    {
      return "";
    }

    // The capacity is only an initial size; the builder grows for long URLs or labels.
    final StringBuilder buffer = new StringBuilder(255);

    // Relative canonical mode gives a path-only base, so the href carries no host name and is
    // joined directly to the attachment path.
    final String baseUrl =
        applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL);
    // Using the path without a version makes the link follow the attachment's latest version.
    final String url = baseUrl + attachment.getDownloadPathWithoutVersion();
    // The URL is encoded for an attribute context because it is placed inside a double-quoted
    // href.
    buffer.append("<a href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(url)).append('"');
    // With no default, a missing or blank download parameter omits the download attribute
    // entirely.
    final String downloadName =
        macroContext.getParameter(PARAM_DOWNLOAD_NAME, null);
    if (StringUtils.isNotBlank(downloadName))
    {
      final String encodedDownloadName =
          EncodingUtils.encodeHtmlAttributeValue(downloadName);
      buffer.append(" download=\"").append(encodedDownloadName).append('"');
    }

    final String encodedFilename =
        EncodingUtils.encodeHtmlAttributeValue(attachment.getFileName());
    // The raw file name is exposed as a data attribute, encoded like the other attribute values.
    buffer.append(' ').append("data-projectdoc-attachment-filename")
        .append("=\"").append(encodedFilename).append('"');

    buffer.append('>');

    final String label = macroContext.getParameter(PARAM_LABEL);
    // The label is text content, so it uses HTML text encoding rather than attribute encoding; a
    // blank or missing label falls back to the attachment's display title.
    final String encodedLabel =
        EncodingUtils.htmlEncode(StringUtils.isNotBlank(label)
            ? label
            : attachment.getDisplayTitle());
    buffer.append(encodedLabel);
    buffer.append("</a>");
    final String content = buffer.toString();

    return content;
  }
}
