package de.cytetix.projectdoc.extension.maven.projects.metadata.build;

import de.cytetix.maven.repo.artifact.ArchiveExtractor;
import de.cytetix.maven.repo.plugin.ReportException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.codehaus.plexus.util.IOUtil;

/**
 * Helps to retrieve the build metadata for a given artifact.
 */
public class BuildmetadataPropertiesHelper
{
  /**
   * The path within the artifact where the build metadata is located.
   */
  private static final String BUILDMETADATA_XML =
      "META-INF/buildmetadata.xml";

  /**
   * Helper to access the artifact.
   */
  private final ArchiveExtractor extractor;

  /**
   * Creates a new helper.
   *
   * @param extractor the archive to read from.
   */
  public BuildmetadataPropertiesHelper(final ArchiveExtractor extractor)
  {
    this.extractor = extractor;
  }

  /**
   * Loads the build metadata from the artifact.
   *
   * @return the build metadata, empty if the artifact contains none.
   * @throws ReportException in case the build metadata could not be read from
   *           the artifact.
   */
  public BuildmetadataProperties load() throws ReportException
  {
    // Declared outside the try so the finally block can close whichever stream was last assigned.
    InputStream input = null;
    try
    {
      input = extractor.open(BUILDMETADATA_XML);
      // An artifact without buildmetadata gives empty properties, not an exception.
      if (input == null)
      {
        return new BuildmetadataProperties();
      }

      input = new BufferedInputStream(input);

      final BuildmetadataPropertiesBuilder builder =
          new BuildmetadataPropertiesBuilder();
      final BuildmetadataProperties properties =
          builder.build(input, BUILDMETADATA_XML);
      return properties;
    }
    catch (final IOException e)
    {
      throw new ReportException("Cannot load buildmetadata.", e);
    }
    finally
    {
      IOUtil.close(input);
    }
  }
}
