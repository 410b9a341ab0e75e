/* Stand-in for Confluence's Attachment (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A file attached to content; its bytes are kept by the
 * {@link AttachmentManager}.
 */
public class Attachment extends ContentEntityObject
{
  // ********************************* Fields *********************************

  private final String mediaType;

  private ContentEntityObject container;

  // ****************************** Initializers ******************************

  /**
   * @param fileName the name of the file.
   * @param mediaType the media type of the file.
   * @param fileSize the size of the file; the size that counts is that of the
   *          bytes saved with the attachment manager.
   * @param versionComment the comment on this version of the file.
   */
  public Attachment(final String fileName, final String mediaType,
      final long fileSize, final String versionComment)
  {
    // fileSize is ignored in this stub, unlike Confluence's Attachment, which keeps it for
    // getFileSize.
    setTitle(fileName);
    this.mediaType = mediaType;
    setVersionComment(versionComment);
  }

  // ********************************* Methods ********************************

  public String getFileName()
  {
    return getTitle();
  }

  /**
   * Returns the extension of the file name in lower case, without the dot, or
   * the empty string.
   */
  public String getFileExtension()
  {
    return StringUtils.lowerCase(StringUtils.substringAfterLast(getTitle(), "."));
  }

  public String getMediaType()
  {
    return mediaType;
  }

  public ContentEntityObject getContainer()
  {
    return container;
  }

  public void setContainer(final ContentEntityObject container)
  {
    this.container = container;
  }

  @Override
  public String getType()
  {
    return "attachment";
  }

  /**
   * Returns {@code /download/attachments/<container id>/<file name>}.
   */
  public String getDownloadPathWithoutVersion()
  {
    try
    {
      return "/download/attachments/" + container.getId() + '/'
          + URLEncoder.encode(getFileName(), "UTF-8").replace("+", "%20");
    }
    catch (final UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the download path of the attachment.
   */
  @Override
  public String getUrlPath()
  {
    return getDownloadPathWithoutVersion();
  }
}
