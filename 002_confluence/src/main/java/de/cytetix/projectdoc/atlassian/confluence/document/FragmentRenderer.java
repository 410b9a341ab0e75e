package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;

import javax.annotation.CheckForNull;
import javax.xml.stream.XMLStreamException;

/**
 * The markup of a (partial) Confluence document is parsed and stored in a
 * {@link DocumentProperty} with value type information. In order to access the
 * value of a property in simple HTML, the property needs to be rendered. This
 * renderer does that job.
 */
public interface FragmentRenderer
{
  /**
   * Renders Confluence storage-format markup for the given property into a result holding simple
   * HTML.
   */
  RenderResult render(final ConversionContext conversionContext,
      final String confluencePageFragment, DocumentProperty property)
      throws XMLStreamException, XhtmlException;

  TranscludedMacroDefinitions getMacroDefinitions(
      final ConversionContext conversionContext,
      final TransclusionContext transclusionContext,
      final String confluencePageFragment);

  /**
   * May return null, so callers must check the result before use.
   */
  @CheckForNull
  DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext, final String elementId,
      final Page page, PageFragmentNormalizer normalizer)
      throws XMLStreamException, XhtmlException;
}
