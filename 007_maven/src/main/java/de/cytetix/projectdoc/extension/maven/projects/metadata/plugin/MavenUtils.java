/*
 * Null-tolerant accessors for the mojo list of a plugin descriptor and the parameter list of a
 * mojo. Each returns the descriptor's list when present, or a new empty list when it is null, so
 * callers can iterate over and count the entries without null checks.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.plugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.plugin.descriptor.PluginDescriptor;

/**
 * Helper functions for Maven artifacts.
 */
public class MavenUtils
{
  // ******************************* Constructors ********************************

  private MavenUtils()
  {
    // avoid initialization.
  }

  // ********************************* Methods ***********************************

  public static List<MojoDescriptor> getMojos(
      final PluginDescriptor descriptor)
  {
    final List<MojoDescriptor> list = descriptor.getMojos();
    return list != null ? list : new ArrayList<MojoDescriptor>(0);
  }

  public static List<Parameter> getParameters(
      final MojoDescriptor mojo)
  {
    final List<Parameter> list = mojo.getParameters();
    return list != null ? list : new ArrayList<Parameter>(0);
  }
}
