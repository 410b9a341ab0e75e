/*
 * Collects the macro definitions that are transcluded, directly or transitively, by the macros
 * nested in one macro's body. extract(MacroDefinition) parses the body text with the XHTML content
 * handler and passes each nested macro to DriverLoop. DriverLoop offers the macro to every
 * Extractor strategy in list order. For each non-null TransclusionMacroContext it asks
 * TransitiveTranscludedContentFetcher for the transcluded definitions and adds them to one
 * accumulator. The conversion context of the stacked transclusion context is used both for parsing
 * and by the strategies. Without a user, nothing is collected.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.StackedTransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TranscludedMacroDefinitionsAccessor;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TranscludedMacroDefinitionExtractor
{
  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory.getLogger(TranscludedMacroDefinitionExtractor.class);

  /**
   * When this is null, DriverLoop skips every macro, so extract returns an empty result.
   */
  @Nullable
  private final ProjectdocUser user;
  private final TranscludedMacroDefinitionsAccessor accessor;
  private final StackedTransclusionContext transclusionContext;
  private final XhtmlContentHandler xhtmlContent;
  /**
   * The list holds three strategies: plain transclusion, transclusion by reference, and
   * transclude-documents or index-card. All of them are asked about every macro, and each non-null
   * result is processed, not just the first match.
   */
  private final List<Extractor> extractors;
  private final TransitiveTranscludedContentFetcher fetcher;

  // --- constructor ----------------------------------------------------------

  public TranscludedMacroDefinitionExtractor(final I18NBean i18n,
      @Nullable final ProjectdocUser user,
      final StackedTransclusionContext transclusionContext,
      final ConfluenceDocumentService creator,
      final XhtmlContentHandler xhtmlContent,
      final TranscludedPagesFetcher fetcher,
      final TemplatePlaceholderReplacerCreatorService replacerCreator)
  {
    this.user = user;
    this.transclusionContext = transclusionContext;
    this.xhtmlContent = xhtmlContent;

    final List<Extractor> extractors = new ArrayList<Extractor>(1);
    extractors.add(new TransclusionMacroExtractor(creator, fetcher));
    extractors.add(new TransclusionRefMacroExtractor(i18n, creator, fetcher));
    extractors.add(new TranscludeDocumentsMacroExtractor(creator, fetcher,
        xhtmlContent));
    this.extractors = extractors;

    // The accessor is built from the same collaborators and is used only by the transitive fetcher
    // below.
    this.accessor =
        new TranscludedMacroDefinitionsAccessor(i18n, user, xhtmlContent,
            fetcher, creator, replacerCreator);
    this.fetcher = new TransitiveTranscludedContentFetcher(user, accessor,
        replacerCreator);
  }

  // --- business -------------------------------------------------------------

  private final class DriverLoop implements MacroDefinitionHandler
  {
    /**
     * A new DriverLoop is made for each extract call, so results from one call never leak into the
     * next.
     */
    private final TranscludedMacroDefinitions extractedMacros =
        new TranscludedMacroDefinitions();

    @Override
    public void handle(final MacroDefinition macroDefinition)
    {
      if (user != null)
      {
        for (final Extractor extractor : extractors)
        {
          final TransclusionMacroContext macro =
              extractor.extract(transclusionContext, macroDefinition);
          if (macro != null)
          {
            // This local variable shadows the field, so the field must be reached as
            // this.extractedMacros when merging.
            final TranscludedMacroDefinitions extractedMacros =
                fetcher.extract(transclusionContext, macro);
            this.extractedMacros.addAll(extractedMacros);
          }
        }
      }
    }
  }

  /**
   * Convenience entry that never throws. On an XhtmlException it logs a warning, with the entity
   * id when the context has an entity, and returns an empty TranscludedMacroDefinitions.
   */
  public TranscludedMacroDefinitions extract(
      final MacroDefinition macroDefinition)
  {
    final ConversionContext conversionContext =
        transclusionContext.getConversionContext();
    final DriverLoop handler = new DriverLoop();
    try
    {
      extract(macroDefinition, handler);
      // Returns whatever the handler gathered while the body was walked.
      return handler.extractedMacros;
    }
    catch (final XhtmlException e)
    {
      if (LOG.isWarnEnabled())
      {
        final ContentEntityObject entity = conversionContext.getEntity();
        if (entity != null)
        {
          LOG
              .warn("Cannot extract transclusion macros from '{}': {}",
                  entity.getIdAsString(), e.getMessage());
        }
        else
        {
          LOG
              .warn(
                  "Cannot extract transclusion macros from context without an content entity: {}",
                  e.getMessage());
        }
      }
      return new TranscludedMacroDefinitions();
    }
  }

  /**
   * Lets a caller supply its own handler for the nested macros, using this extractor's conversion
   * context. Parsing errors are passed on to the caller.
   */
  public void extract(final MacroDefinition macroDefinition,
      final MacroDefinitionHandler handler) throws XhtmlException
  {
    final ConversionContext conversionContext =
        transclusionContext.getConversionContext();
    extract(macroDefinition, handler, conversionContext);
  }

  private void extract(final MacroDefinition macroDefinition,
      final MacroDefinitionHandler handler,
      final ConversionContext conversionContext) throws XhtmlException
  {
    // Only the macro's body text is parsed, so only macros nested inside it reach the handler,
    // never the macro itself.
    final String macroBody = macroDefinition.getBodyText();
    xhtmlContent.handleMacroDefinitions(macroBody, conversionContext, handler,
        MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
  }
}
