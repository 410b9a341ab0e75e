package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.property.ImagePropertyValueHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.property.TaskStatusPropertyValueHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides images of properties as text.
 */
final class PropertyProviderImagesAsText
{

  // ********************************* Methods ********************************

  /**
   * Provides task status and image values of the document properties as text.
   * 
   * @param document where to add the properties to.
   * @param renderer renders wiki markup fragments.
   * @param conversionContext the context the properties get rendered in.
   */
  static void addImagesAsText(final ProjectdocDocument document,
      final FragmentRenderer renderer,
      final ConversionContext conversionContext)
  {
    final TaskStatusPropertyValueHelper taskStatusHelper =
        TaskStatusPropertyValueHelper.create();
    final ImagePropertyValueHelper imageHelper =
        new ImagePropertyValueHelper(document);

    for (final DocumentProperty property : document.getProperties())
    {
      final String originalValue = property.getOriginalValue();
      // Task status is only tried for properties with a non-blank original value; a handled task
      // status skips rendering and image handling for that property.
      if (StringUtils.isNotBlank(originalValue))
      {
        final boolean taskStatusHandled =
            taskStatusHelper.handle(document, property);
        if (taskStatusHandled)
        {
          continue;
        }
      }

      // Rendering happens before the image check because the image helper works on the rendered
      // value, which stays null until rendered.
      if (AbstractPropertyProvider.requiresRendering(property))
      {
        property.renderAndSet(conversionContext, renderer);
      }
      final String value = property.getRenderedValue();
      if (value != null)
      {
        final boolean imageHandled = imageHelper.handle(property);
        if (imageHandled)
        {
          // The continue here is the last statement of the loop body, so it has the same effect as
          // falling through.
          continue;
        }
      }
    }
  }
}
