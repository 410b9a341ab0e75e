package de.cytetix.projectdoc.atlassian.confluence.tools.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;

/**
 * Provides a preview rendering properties document.
 */
public interface DocumentPreviewService
{
  /**
   * Getting a preview document for the render process at hand.
   * 
   * @param conversionContext
   *          the render context the document is to be provided for.
   * @return the document.
   */
  RenderingPropertiesDocument providePreviewDocument(
      ConversionContext conversionContext);

  /**
   * Getting a preview document for the render process at hand.
   * 
   * @param conversionContext
   *          the render context the document is to be provided for.
   * @return the document.
   */
  RenderingPropertiesDocument providePreviewDocument(
      ProjectdocConversionContext conversionContext);
}
