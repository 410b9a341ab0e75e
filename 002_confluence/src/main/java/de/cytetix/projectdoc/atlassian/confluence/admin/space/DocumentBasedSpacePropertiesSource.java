package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard implementation of a {@link SpacePropertiesSource} using a
 * projectdoc document.
 */
public class DocumentBasedSpacePropertiesSource
    extends AbstractSpacePropertiesSource
{
  // ****************************** Initializer *******************************

  /**
   * Creates a new object using the document as source.
   *
   * @param document
   *          the projectdoc document with space properties.
   * @param doctypeChildrenSources
   *          the property sources that document provides.
   * @param conversionContext
   *          the context in which mutable context of the wiki rendering is
   *          kept.
   * @param renderer
   *          the renderer to render properties.
   */
  public DocumentBasedSpacePropertiesSource(final PropertiesDocument document,
      final List<SpacePropertiesSource> doctypeChildrenSources,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer)
  {
    // A document-based source has no property sources of its own, only doctype children; the empty
    // list satisfies the non-null check in the superclass.
    super(document, new ArrayList<SpacePropertiesSource>(0), doctypeChildrenSources,
        conversionContext, renderer);
  }

  // ********************************* Methods ********************************

  @Override
  public List<SpacePropertiesSource> getSources()
  {
    // Returns a new list each call holding just this source, since there are no property sources
    // to add.
    final List<SpacePropertiesSource> sources = new ArrayList<>(1);
    sources.add(this);

    return sources;
  }
}
