/* Stand-in for Confluence's AttachmentManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves attachments with the page manager and keeps their bytes in memory;
 * the page manager publishes the attachment events.
 */
public class AttachmentManager
{
  // ********************************* Fields *********************************

  private final PageManager pageManager;

  private final Map<Long, byte[]> data = new HashMap<>();

  // ****************************** Initializers ******************************

  public AttachmentManager(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  // ********************************* Methods ********************************

  /**
   * Saves the attachment to its container with the bytes read from the stream.
   * If a previous version is given, it becomes a historical version of the new
   * one.
   */
  public void saveAttachment(final Attachment attachment,
      final Attachment previousVersion, final InputStream input)
      throws IOException
  {
    final byte[] bytes = IOUtils.toByteArray(input);
    if (previousVersion != null)
    {
      attachment.setVersion(previousVersion.getVersion() + 1);
      previousVersion.setLatestVersion(attachment);
    }
    pageManager.saveContentEntity(attachment, DefaultSaveContext.DEFAULT);
    synchronized (this)
    {
      data.put(attachment.getId(), bytes);
    }
    final ContentEntityObject container = attachment.getContainer();
    if (!container.getAttachments().contains(attachment))
    {
      container.addAttachment(attachment);
    }
    pageManager.publish(previousVersion != null
        ? new GeneralAttachmentUpdateEvent(this, container)
        : new GeneralAttachmentCreateEvent(this, container), container);
  }

  /**
   * Puts the attachment into the trash: it is no longer current.
   */
  public void trashAttachment(final Attachment attachment)
  {
    attachment.setContentStatus(ContentEntityObject.DELETED);
    pageManager.saveContentEntity(attachment, DefaultSaveContext.DEFAULT);
    pageManager.publish(new AttachmentTrashedEvent(this, attachment.getContainer()),
        attachment.getContainer());
  }

  /**
   * Removes the attachment with its versions and bytes for good.
   */
  public void removeAttachment(final Attachment attachment)
  {
    final ContentEntityObject container = attachment.getContainer();
    container.getAttachments().removeIf(version -> version.getLatestVersion() == attachment);
    synchronized (this)
    {
      data.remove(attachment.getId());
    }
    pageManager.removeContentEntity(attachment);
    pageManager.publish(new GeneralAttachmentRemoveEvent(this, container), container);
  }

  /**
   * Returns the bytes of the attachment, or {@code null} if none were saved.
   */
  public synchronized InputStream getAttachmentData(final Attachment attachment)
  {
    final byte[] bytes = data.get(attachment.getId());
    return bytes != null ? new ByteArrayInputStream(bytes) : null;
  }

  /**
   * Returns the latest version of the current attachment with the file name
   * on the content, or {@code null}.
   */
  public Attachment getAttachment(final ContentEntityObject content,
      final String fileName)
  {
    for (final Attachment attachment : getLatestVersionsOfAttachments(content))
    {
      if (attachment.getFileName().equals(fileName))
      {
        return attachment;
      }
    }
    return null;
  }

  /**
   * Returns the latest versions of the current attachments of the content.
   */
  public List<Attachment> getLatestVersionsOfAttachments(
      final ContentEntityObject content)
  {
    final List<Attachment> attachments = new ArrayList<>();
    for (final Attachment attachment : content.getAttachments())
    {
      if (attachment.isLatestVersion() && attachment.isCurrent())
      {
        attachments.add(attachment);
      }
    }
    return attachments;
  }

  /**
   * Returns the download path of the attachment with the file name on the
   * content, or {@code null} if there is none.
   */
  public String getAttachmentDownloadPath(final ContentEntityObject content,
      final String fileName)
  {
    final Attachment attachment = getAttachment(content, fileName);
    return attachment != null ? attachment.getDownloadPathWithoutVersion() : null;
  }
}
