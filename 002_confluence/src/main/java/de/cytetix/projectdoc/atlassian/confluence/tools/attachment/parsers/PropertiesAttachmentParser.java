package de.cytetix.projectdoc.atlassian.confluence.tools.attachment.parsers;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AbstractAttachmentParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachedDocumentPropertiesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the document properties from an attached Java properties file, in the order of the file.
 * Each property is marked with the attachment's control string.
 */
public class PropertiesAttachmentParser extends AbstractAttachmentParser
{
  // ****************************** Constructors ******************************

  public PropertiesAttachmentParser(final PropertyTracker tracker)
  {
    super(tracker);
  }

  // ********************************* Methods ********************************

  /**
   * The properties follow the given position; the position of the last one is returned.
   */
  @Override
  public int parseFromStream(final int position, final String name,
      final InputStream reader) throws IOException
  {
    // Properties is a hash table and loses the file order. Overriding put records each pair as
    // load reads it, so this linked map keeps the order of the file.
    final Map<String, String> entries = new LinkedHashMap<String, String>();
    final Properties properties = new Properties()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public synchronized Object put(final Object key, final Object value)
      {
        // A key repeated in the file keeps its first position in the map but takes its last value.
        entries.put((String) key, (String) value);
        return super.put(key, value);
      }
    };
    properties.load(reader);

    final String controlString =
        AttachedDocumentPropertiesUtils.createControlString(name);
    int currentPosition = position;
    for (final Map.Entry<String, String> entry : entries.entrySet())
    {
      // Starting at position 3 with two entries, they get 3 and 4 and 5 is returned. An empty file
      // returns the position unchanged.
      addProperty(entry.getKey(), entry.getValue(), controlString,
          currentPosition++);
    }
    return currentPosition;
  }
}
