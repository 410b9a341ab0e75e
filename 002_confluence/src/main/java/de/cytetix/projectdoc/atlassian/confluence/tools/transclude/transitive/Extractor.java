/*
 * Base for strategies that look at one macro definition within a stacked transclusion context and
 * return a TransclusionMacroContext for the pages it transcludes, or null when the strategy does
 * not handle that macro.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.StackedTransclusionContext;

import javax.annotation.Nullable;

abstract class Extractor
{
  /**
   * Shared by subclasses; each subclass uses the fetcher to turn the page references it finds into
   * TranscludedPages.
   */
  protected final ConfluenceDocumentService creator;
  protected final TranscludedPagesFetcher fetcher;

  protected Extractor(final ConfluenceDocumentService creator,
      final TranscludedPagesFetcher fetcher)
  {
    this.creator = creator;
    this.fetcher = fetcher;
  }

  /**
   * Returns null when the macro is not recognised or yields no pages.
   */
  @Nullable
  abstract TransclusionMacroContext extract(StackedTransclusionContext transclusionContext,
      MacroDefinition macroDefinition);

}
