package de.cytetix.projectdoc.extension.maven.projects.metadata.plugin;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.extension.maven.projects.task.ProgressSupply;

import java.util.List;

import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.plugin.descriptor.PluginDescriptor;

/**
 * Provides the number of steps executed to build a full plugin report.
 */
public class PluginDescriptorProgressSupply implements ProgressSupply
{
  // ***************************** Instance Variables ****************************

  /**
   * The total number of steps.
   */
  private final int totalSteps;

  // ******************************* Constructors ********************************

  /**
   * Creates an instance for the plugin found in the context.
   * 
   * @param context
   *          the context containing the plugin information.
   */
  public PluginDescriptorProgressSupply(final ProjectDocContext context)
  {
    // The total is computed once, when the object is built; descriptors added to the context later
    // are not counted.
    this.totalSteps = calcTotalSteps(context);
  }

  // ********************************* Methods ***********************************

  private static int calcTotalSteps(final ProjectDocContext context)
  {
    int totalSteps = 0;

    final PluginDescriptor descriptor =
      (PluginDescriptor) context
          .get(CreatePluginReportDocument.PLUGIN_DESCRIPTOR_KEY);
    if (descriptor != null)
    {
      final List<MojoDescriptor> mojos = MavenUtils.getMojos(descriptor);
      // One step per mojo plus one per parameter, which matches the progressor's nextItem calls in
      // ProjectBuilderPagesSupport. For example, 2 mojos with 3 and 4 parameters give 2 + 3 + 4 =
      // 9 steps. Parameters that are not editable are counted too, because they still advance the
      // progressor.
      int counter = mojos.size();
      for (final MojoDescriptor mojo : mojos)
      {
        final List<Parameter> parameters = MavenUtils.getParameters(mojo);
        counter += parameters.size();
      }
      totalSteps = counter;
    }

    // With no descriptor in the context the total is 0.
    return totalSteps;
  }

  @Override
  public int getTotalSteps()
  {
    return totalSteps;
  }
}
