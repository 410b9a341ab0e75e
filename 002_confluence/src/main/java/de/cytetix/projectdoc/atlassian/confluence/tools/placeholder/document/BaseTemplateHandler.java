/*
 * Stores the conversion context, fragment renderer and template properties that placeholder
 * handlers use to build where constraints, leaves the compact-name flag to
 * AbstractTemplateHandler, and renders these parts as a multi-line debug description.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.AbstractTemplateHandler;

/**
 * Base implementation replacing parameter placeholders by their value.
 */
public abstract class BaseTemplateHandler extends AbstractTemplateHandler
{
  // --- members --------------------------------------------------------------

  /**
   * The conversion context to use for finding properties on the page.
   */
  protected final ConversionContext conversionContext;

  /**
   * The renderer of nested properties.
   */
  protected final FragmentRenderer renderer;

  /**
   * The properties to use to detect matching children.
   */
  protected final TemplateProperties properties;

  // --- constructors ---------------------------------------------------------

  protected BaseTemplateHandler(final boolean compactName,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer, final TemplateProperties properties)
  {
    // The compact-name flag goes to the superclass; the other three parts are kept as protected
    // fields that subclasses such as PlaceholderReplacer read directly and hand on to nested
    // replacers.
    super(compactName);
    this.conversionContext = conversionContext;
    this.renderer = renderer;
    this.properties = properties;
  }

  // --- object ---------------------------------------------------------------

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();

    // The conversion context is not required here, so without it, or without an entity, only the
    // properties line is written.
    if (conversionContext != null)
    {
      final ContentEntityObject entity = conversionContext.getEntity();
      if (entity != null)
      {
        buffer.append("Conversion context for '")
            .append(conversionContext.getSpaceKey()).append('.')
            .append(entity.getDisplayTitle()).append("' (")
            .append(entity.getIdAsString()).append(").");
      }
    }

    // StringBuilder prints a null properties reference as the text null, so this line always
    // appears.
    buffer.append("\n  Template Properties: ").append(properties);

    return buffer.toString();
  }
}
