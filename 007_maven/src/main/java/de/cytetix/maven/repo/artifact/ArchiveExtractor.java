package de.cytetix.maven.repo.artifact;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.codehaus.plexus.util.IOUtil;

/**
 * Reads entries from an archive artifact (a JAR file) resolved to the local repository. The archive
 * is only open while an entry is read, so the extractor needs no closing.
 */
public class ArchiveExtractor
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final File archive;

  // ****************************** Initializer *******************************

  ArchiveExtractor(final File archive)
  {
    this.archive = archive;
  }

  // *********************************** API **********************************

  // --- business -------------------------------------------------------------

  /**
   * Opens an entry of the archive.
   *
   * @param entryPath the path of the entry within the archive, such as
   *          <code>META-INF/buildmetadata.xml</code>.
   * @return the content of the entry or <code>null</code> if the archive has no such entry.
   * @throws IOException if the archive cannot be read.
   */
  public InputStream open(final String entryPath) throws IOException
  {
    // The archive is opened anew for every entry and closed on every path out, including the null
    // return.
    try (ZipFile zip = new ZipFile(archive))
    {
      final ZipEntry entry = zip.getEntry(entryPath);
      if (entry == null)
      {
        return null;
      }
      try (InputStream input = zip.getInputStream(entry))
      {
        // The entry is copied into memory because the zip file closes when this method returns.
        // The whole entry is held as bytes.
        return new ByteArrayInputStream(IOUtil.toByteArray(input));
      }
    }
  }
}
