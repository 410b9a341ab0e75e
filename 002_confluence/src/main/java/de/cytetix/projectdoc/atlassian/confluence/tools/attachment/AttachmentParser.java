package de.cytetix.projectdoc.atlassian.confluence.tools.attachment;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parser to read document properties.
 */
public interface AttachmentParser {
  /**
   * Parses the properties and returns the next position for the next property.
   *
   * @param position
   *          the position of the current property to parse.
   * @param name
   *          the name of the attachment to parse.
   * @param reader
   *          the stream to be used to parse the attachment.
   * @return the next position of the next property.
   *
   * @throws IOException
   *           in case of an error while reading the attachment.
   */
  int parseFromStream(int position, String name, InputStream reader)
      throws IOException;
}
