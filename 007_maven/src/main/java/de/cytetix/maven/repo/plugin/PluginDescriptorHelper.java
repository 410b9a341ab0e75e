package de.cytetix.maven.repo.plugin;

import de.cytetix.maven.repo.artifact.ArchiveExtractor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptorBuilder;
import org.codehaus.plexus.configuration.PlexusConfigurationException;
import org.codehaus.plexus.util.ReaderFactory;

/**
 * Loads the descriptor of a Maven plugin from its archive.
 */
public class PluginDescriptorHelper
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The path within the plugin's archive where its descriptor is located.
   */
  private static final String PLUGIN_XML = "META-INF/maven/plugin.xml";

  // --- members --------------------------------------------------------------

  private final ArchiveExtractor extractor;

  // ****************************** Initializer *******************************

  public PluginDescriptorHelper(final ArchiveExtractor extractor)
  {
    this.extractor = extractor;
  }

  // *********************************** API **********************************

  // --- business -------------------------------------------------------------

  /**
   * Loads the plugin descriptor.
   *
   * @return the descriptor or <code>null</code> if the archive holds none.
   * @throws ReportException if the descriptor cannot be read.
   */
  public PluginDescriptor loadDescriptor()
  {
    try
    {
      final InputStream input = extractor.open(PLUGIN_XML);
      if (input == null)
      {
        return null;
      }
      return new PluginDescriptorBuilder().build(ReaderFactory.newXmlReader(input),
          PLUGIN_XML);
    }
    catch (final IOException | PlexusConfigurationException e)
    {
      throw new ReportException("Cannot load plugin descriptor.", e);
    }
  }
}
