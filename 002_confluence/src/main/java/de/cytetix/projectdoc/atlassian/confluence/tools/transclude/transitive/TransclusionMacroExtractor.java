/*
 * Turns a projectdoc-transclusion-macro into a transclusion macro context for the single page
 * named by its document parameter. Any other macro name, or a null page from the document service,
 * gives null.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPages;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.StackedTransclusionContext;

final class TransclusionMacroExtractor
    extends Extractor
{
  TransclusionMacroExtractor(
      final ConfluenceDocumentService creator,
      final TranscludedPagesFetcher fetcher)
  {
    super(creator, fetcher);
  }

  @Override
  TransclusionMacroContext extract(
      final StackedTransclusionContext transclusionContext,
      final MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();

    if ("projectdoc-transclusion-macro".equals(macroName))
    {
      final ConversionContext transcludedPageConversionContext =
          transclusionContext.getConversionContext();

      final String pageTitleWithOptionalSpaceKey =
          macroDefinition.getParameter("document");
      // The page is looked up with the current conversion context's space key and the raw document
      // parameter.
      final Page page = creator.createPage(
          transcludedPageConversionContext.getSpaceKey(),
          pageTitleWithOptionalSpaceKey);

      if (page != null)
      {
        // Wraps only this page, so the context's referenced pages come from this one lookup.
        final TransclusionMacroContext macro =
            TransclusionMacroContext.createByStandardParameters(macroDefinition,
                new TranscludedPages(page));
        return macro;
      }
    }

    return null;
  }
}
