package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.CheckUtils;

import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a deep link node.
 */
public class DeepLinkRenderer
{
  // --- members --------------------------------------------------------------

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(DeepLinkRenderer.class);

  private final PropertiesDocument document;

  private final SelectedPropertyPath.PathContext pathContext;

  private final FragmentRenderer renderer;

  final CopyConversionContextHelper helper;

  /**
   * The references to be extracted.
   */
  @Nullable
  private final Set<String> refs;

  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param document
   *          the properties document referenced.
   * @param conversionContext
   *          the context of the document, copied for each rendering.
   * @param pathContext
   *          the context to resolve the selected property path.
   * @param renderer
   *          the renderer for the selected property.
   * @param refs
   *          the references to be extracted.
   */
  public DeepLinkRenderer(final PropertiesDocument document,
      final ConversionContext conversionContext,
      final SelectedPropertyPath.PathContext pathContext,
      final FragmentRenderer renderer,
      @Nullable final Set<String> refs)
  {
    // The constructor requires that the context and the document have the same id.
    CheckUtils.checkContextAndDocumentHaveSameId(conversionContext, document);
    this.document = document;

    this.pathContext = pathContext;
    this.renderer = renderer;
    // The helper is taken from the context once, so each render can fork a fresh copy instead of
    // changing the caller's context.
    helper = CopyConversionContextHelper.createFromContext(conversionContext);
    this.refs = refs;
  }

  /**
   * Render a deep linked node.
   *
   * @param selectedProperty
   *          the property to render, may be {@code null}.
   */
  @Nullable
  public DocumentProperty render(final SelectedProperty selectedProperty)
  {
    // Returns null when no property was selected or the path does not resolve.
    if (selectedProperty != null)
    {
      // fork the context.
      final ConversionContext copyConversionContext = helper.create();
      final SelectedPropertyPath.SelectedRenderedProperty selectedRenderedProperty =
          selectedProperty.getSelectedRenderedProperty(pathContext,
              copyConversionContext, document);

      if (selectedRenderedProperty != null)
      {
        final DocumentProperty property = selectedRenderedProperty.getProperty();
        // The path is recorded in refs only when the property resolved, before it is rendered.
        selectedProperty.addPropertyPathTo(refs);
        property.renderAndSet(copyConversionContext, renderer);
        return property;
      }
    }

    return null;
  }
}
