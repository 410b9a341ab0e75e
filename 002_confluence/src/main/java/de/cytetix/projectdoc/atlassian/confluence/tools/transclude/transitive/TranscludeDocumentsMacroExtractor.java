/*
 * Handles the projectdoc-transclude-documents-macro and projectdoc-index-card-macro macros for
 * transitive transclusion. It renders the macro to view HTML in the current transclusion context
 * and parses page ids from that output. It then fetches those pages and builds a
 * TransclusionMacroContext from the macro's standard parameters and the pages. The result is null
 * for any other macro name, when the output contains no ids, when no pages are found, or when
 * rendering fails; a rendering failure is logged at warn level.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPages;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.TransclusionedDocumentsReferenceParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.StackedTransclusionContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TranscludeDocumentsMacroExtractor extends Extractor
{
  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory.getLogger(TranscludeDocumentsMacroExtractor.class);

  private final XhtmlContentHandler xhtmlContent;

  // --- constructor ----------------------------------------------------------

  TranscludeDocumentsMacroExtractor(final ConfluenceDocumentService creator,
      final TranscludedPagesFetcher fetcher,
      final XhtmlContentHandler xhtmlContent)
  {
    super(creator, fetcher);
    this.xhtmlContent = xhtmlContent;
  }

  // --- business -------------------------------------------------------------

  @Override
  TransclusionMacroContext extract(
      final StackedTransclusionContext transclusionContext,
      final MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();
    if ("projectdoc-transclude-documents-macro".equals(macroName)
        || "projectdoc-index-card-macro".equals(macroName))
    {
      final ConversionContext transcludedPageConversionContext =
          transclusionContext.getConversionContext();
      try
      {
        // These macros select their documents when they run, so the macro is rendered first and
        // the ids are read from the resulting HTML.
        final String renderedContent =
            xhtmlContent.convertMacroDefinitionToView(macroDefinition,
                transcludedPageConversionContext);
        final List<Long> ids =
            TransclusionedDocumentsReferenceParser.parseIds(renderedContent);
        // An empty id list means nothing is transcluded, so the fetch is skipped.
        if (ids.isEmpty())
        {
          return null;
        }

        final TranscludedPages pages = fetcher.fetchTranscludedPagesByIds(ids);
        // The ids may not resolve to any page; then there is nothing to follow further.
        if (pages.isEmpty())
        {
          return null;
        }

        return TransclusionMacroContext.createByStandardParameters(
            macroDefinition, pages);
      }
      catch (final XhtmlException e)
      {
        // A render failure is reported without its stack trace and leads to null through the
        // fall-through below.
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Cannot render transclusion for transitive transclusions: {}",
              e.getMessage());
        }
      }
    }

    return null;
  }
}
