/*
 * Opens an attachment's data through the attachment manager and passes the stream to a parser
 * chosen by file extension. Only the properties extension is handled, and its parser records
 * values on the shared property tracker. The returned position lets callers parse several
 * attachments one after another.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.attachment;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.parsers.PropertiesAttachmentParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates attachment parser by native Confluence objects.
 */
public class AttachmentParserFactory {
  private static final Logger LOG = LoggerFactory
      .getLogger(AttachmentParserFactory.class);

  private final PropertyTracker tracker;
  private final AttachmentManager attachmentManager;

  public AttachmentParserFactory(final PropertyTracker tracker,
      final AttachmentManager attachmentManager) {
    this.tracker = tracker;
    this.attachmentManager = attachmentManager;
  }

  public int parseFromAttachment(final int position,
      final Attachment attachment)
      throws UnknownContentTypeException, FileNotFoundException {
    final String fileName = attachment.getFileName();
    try (final InputStream inputStream = attachmentManager
        .getAttachmentData(attachment)) {
      // FileNotFoundException is a subclass of IOException, so the catch below logs it and returns
      // the unchanged position instead of propagating it.
      if (inputStream == null) {
        throw new FileNotFoundException(
            "Cannot open attachment with name: " + fileName);
      }

      final String extension = attachment.getFileExtension();
      // Any other extension, including null, raises UnknownContentTypeException, which is not
      // caught here.
      if ("properties".equals(extension)) {
        final PropertiesAttachmentParser parser = new PropertiesAttachmentParser(
            tracker);
        return parser.parseFromStream(position, fileName, inputStream);
      }

      throw new UnknownContentTypeException(extension);
    } catch (final IOException e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Failed to read attachment '{}': {}", fileName,
            e.getMessage());
      }
      // A read failure leaves the position as it was, so position 3 comes back as 3.
      return position;
    }
  }
}
