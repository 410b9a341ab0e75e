package de.cytetix.projectdoc.atlassian.confluence.tools.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import de.cytetix.projectdoc.atlassian.confluence.tools.code.CodeUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles to attach files to a page.
 */
public class AttachmentHelper {
  private static final Logger LOG = LoggerFactory
      .getLogger(AttachmentHelper.class);

  private final AttachmentManager attachmentManager;
  private final ProjectdocUser user;

  public AttachmentHelper(final AttachmentManager attachmentManager,
      final ProjectdocUser user) {
    this.attachmentManager = attachmentManager;
    this.user = user;
  }

  public static Attachment createAttachment(final String name,
      final String comment, final int dataLength, final String mimeType) {
    final Attachment attachment = new Attachment(name, mimeType, dataLength,
        comment);

    return attachment;
  }

  public void attach(final Page page, final Attachment attachment,
      final byte[] data) throws IllegalStateException {
    try (final InputStream input = new BufferedInputStream(
        new ByteArrayInputStream(data))) {
      attach(page, attachment, input);
    } catch (Exception e) {
      // Any failure, including one raised while saving, is wrapped as an IllegalStateException
      // whose message names the page.
      final String message = String.format(
          "Cannot attach JSON file to page '%s': %s", page.getDisplayTitle(),
          e.getMessage());
      throw new IllegalStateException(message, e);
    }
  }

  public void attach(final Page page, final Attachment attachment,
      final InputStream input) throws IOException {
    attachment.setContainer(page);
    // The attachment's creator is set to the page creator rather than the current user, and the
    // creation date is set to now.
    attachment.setCreator(page.getCreator());
    attachment.setCreationDate(new Date());

    // The container, creator and date must be set before saving, because the manager stores the
    // attachment in the state it is given.
    attachmentManager.saveAttachment(attachment, null, input);
  }

  /**
   * Retrieves the attachment with the given name if a suitable file exists that
   * is accessible to the current user.
   * <p>
   * This implementation takes care of the named attachment and all final
   * conditions that need to be fulfilled.
   * </p>
   *
   * @param entity
   *          the page the attachment belongs to.
   * @param attachmentName
   *          the name of the attachment to open.
   * @return the open attachment or {@code null} if no valid file could be
   *         found.
   */
  @Nullable
  public Attachment getAttachment(final ContentEntityObject entity,
      final String attachmentName) {
    // Permission is checked on the container first and then again on the resolved attachment,
    // because a name lookup does not filter by view rights.
    if (user.hasPermissionsToView(entity)) {
      final Attachment attachment = resolveAttachment(entity, attachmentName);
      if (attachment != null && user.hasPermissionsToView(attachment)) {
        return attachment;
      }
    }

    return null;
  }

  /**
   * Resolves the attachment from name and conditions.
   *
   * @param entity
   *          the page the attachment belongs to.
   * @param attachmentName
   *          the name of the attachment to open.
   * @return the attachment or {@code null} if no conditions are matched.
   */
  @Nullable
  private Attachment resolveAttachment(final ContentEntityObject entity,
      final String attachmentName) {
    // A blank name skips the lookup by name and falls straight through to the scan over all
    // attachments.
    if (StringUtils.isNotBlank(attachmentName)) {
      final Attachment attachment = getLatestAttachmentNamed(entity,
          attachmentName);
      if (attachment != null) {
        return attachment;
      }
    }

    Attachment selectedAttachment = null;
    final List<Attachment> attachments = entity.getAttachments();
    for (final Attachment attachment : attachments) {
      // Only attachments that are viewable, not deleted and in their latest version are considered
      // in the fallback scan.
      if (user.hasPermissionsToView(attachment) && !attachment.isDeleted()
          && attachment.isLatestVersion()) {
        final String extension = attachment.getFileExtension();
        if (CodeUtils.isTextFormat(extension)) {
          // When no name is given or no match is found, the text-format attachment with the
          // earliest creation date is picked, so the first one uploaded wins over later ones.
          if (selectedAttachment == null || attachment.getCreationDate()
              .before(selectedAttachment.getCreationDate())) {
            selectedAttachment = attachment;
          }
        }
      }
    }

    return selectedAttachment;
  }

  /**
   * Condition used to filter attachments by name.
   */
  private static final class AttachmentPredicate
      implements
        Predicate<Attachment> {
    private final String name;

    /**
     * Creates a predicate to filter attachments.
     *
     * @param name
     *          the name of the attachment to filter.
     */
    private AttachmentPredicate(final String name) {
      this.name = name;
    }

    @Override
    public boolean apply(final @Nullable Attachment attachment) {
      if (attachment != null) {
        // A match needs the exact, case-sensitive file name and an attachment that is both the
        // latest version and current, so older revisions with the same name are never returned.
        return name.equals(attachment.getFileName())
            && attachment.isLatestVersion() && attachment.isCurrent();
      }

      return false;
    }
  }

  /**
   * Returns the latest version of the attachment with the given name.
   * <p>
   * Attachments with the same name and revisions are older and are ignored.
   * </p>
   *
   * @param container
   *          the parent entity the attachment was attached to.
   * @param name
   *          the name of the attachment.
   * @return the last revision of the attachment found or {@code null} if no
   *         attachment with given name could be found.
   */
  @Nullable
  public Attachment getLatestAttachmentNamed(
      final ContentEntityObject container, final String name) {
    final Collection<Attachment> latestCurrentAttachment = Collections2
        .filter(container.getAttachments(), new AttachmentPredicate(name));
    if (!latestCurrentAttachment.isEmpty()) {
      // If several attachments still match, the first in the container's order is returned.
      return latestCurrentAttachment.iterator().next();
    }

    return null;
  }

  /**
   * @param attachment
   *          the attachment to read.
   * @return the contents of the file as a string.
   * @throws IOException
   *           in case of an input/output error.
   */
  public String getAttachmentContents(final Attachment attachment)
      throws IOException {
    return getAttachmentContents(attachment, null);
  }

  /**
   * @param attachment
   *          the attachment to read.
   * @param encoding
   *          the encoding of the attached file.
   * @return the contents of the file as a string.
   * @throws IOException
   *           in case of an input/output error.
   */
  public String getAttachmentContents(final Attachment attachment,
      final String encoding) throws IOException {
    final String fileName = attachment.getFileName();
    try (final InputStream inputStream = attachmentManager
        .getAttachmentData(attachment)) {
      // A missing data stream is reported as FileNotFoundException, so callers see the same
      // exception type as for other read failures.
      if (inputStream == null) {
        throw new FileNotFoundException(
            "Cannot open attachment with name: " + fileName);
      }

      final String usedEncoding = deriveEncoding(encoding, attachment);
      final String contents = IOUtils.toString(inputStream, usedEncoding);
      return contents;
    } catch (final IOException e) {
      // The error is logged here and then rethrown, so a caller that also logs records it twice.
      if (LOG.isErrorEnabled()) {
        LOG.error("Failed to read attachment '{}': {}", fileName,
            e.getMessage());
      }
      throw e;
    }
  }

  private static String deriveEncoding(final String encoding,
      final Attachment attachment) {
    // An explicit encoding always wins; otherwise the file extension decides.
    if (StringUtils.isNotBlank(encoding)) {
      return encoding;
    }

    final String extension = attachment.getFileExtension();
    // Properties files are read as ISO-8859-1, the traditional encoding of the
    // java.util.Properties format; every other extension is read as UTF-8. A null extension would
    // raise an exception in this switch.
    switch (extension) {
      case "properties" :
        return "ISO-8859-1";
      default :
        return "UTF-8";
    }
  }
}
