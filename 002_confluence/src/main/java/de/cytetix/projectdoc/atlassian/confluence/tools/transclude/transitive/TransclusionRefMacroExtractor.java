/*
 * Builds transclusion macro contexts for macros that pick pages through a reference property. The
 * ref and section-compiler-by-reference macros take the property name from their ref parameter.
 * The aspect sections macro first gets a fixed set of defaults written into its definition. Pages
 * are resolved by the inherited fetcher from the document parameter and property name; an empty
 * result, like an unhandled macro name, yields null.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPages;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.StackedTransclusionContext;

final class TransclusionRefMacroExtractor
    extends Extractor
{
  /**
   * Provides the localized name of the aspects property, used as ref for the aspect sections
   * macro.
   */
  private final I18NBean i18n;

  TransclusionRefMacroExtractor(
      final I18NBean i18n, 
      final ConfluenceDocumentService creator,
      final TranscludedPagesFetcher fetcher)
  {
    super(creator, fetcher);
    this.i18n = i18n;
  }

  @Override
  TransclusionMacroContext extract(
      final StackedTransclusionContext transclusionContext,
      final MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();

    if ("projectdoc-transclusion-ref-macro".equals(macroName)
        || "projectdoc-section-compiler-by-reference-macro"
            .equals(macroName))
    {
      final String refPropertyName = macroDefinition.getParameter("ref");
      return extract(transclusionContext, macroDefinition, refPropertyName);
    }

    if ("projectdoc-aspect-sections-macro".equals(macroName))
    {
      // The defaults are written before createByStandardParameters reads the tags and heading
      // parameters. This macro's context therefore always uses the tag supply and renders document
      // names as headings.
      final String refPropertyName = setDefaultsForAspectsMacro(macroDefinition);
      return extract(transclusionContext, macroDefinition, refPropertyName);
    }

    return null;
  }

  /**
   * Changes the passed definition in place, overwriting any author-set values. Each value is
   * written both as a plain string parameter and as a typed parameter, so readers of either form
   * see it. Returns the localized property name that is also stored as ref.
   */
  private String setDefaultsForAspectsMacro(
      final MacroDefinition macroDefinition)
  {
    final String refPropertyName =
        i18n.getText("projectdoc.doctype.common.aspects");

    macroDefinition.setParameter("tags", "supply");
    macroDefinition.setTypedParameter("tags", "supply");
    macroDefinition.setParameter(
        "render-document-name-as-heading", "true");
    macroDefinition.setTypedParameter(
        "render-document-name-as-heading", true);
    macroDefinition.setParameter(
        "allow-transitive-transclusion", "true");
    macroDefinition.setTypedParameter(
        "allow-transitive-transclusion", true);
    macroDefinition.setParameter("ref", refPropertyName);
    macroDefinition.setTypedParameter("ref", refPropertyName);
    macroDefinition.setParameter(
        "remove-template-buttons", "true");
    macroDefinition.setTypedParameter(
        "remove-template-buttons", true);
    return refPropertyName;
  }

  private TransclusionMacroContext extract(
      final StackedTransclusionContext transclusionContext,
      final MacroDefinition macroDefinition, final String refPropertyName)
  {
    final ConversionContext transcludedPageConversionContext =
        transclusionContext.getConversionContext();

    final String pageTitleWithOptionalSpaceKey =
        macroDefinition.getParameter("document");

    // Pages are fetched relative to the conversion context of the current stack, not of any
    // referenced page.
    final TranscludedPages pages =
        fetcher.fetchTranscludedPages(transcludedPageConversionContext,
            pageTitleWithOptionalSpaceKey, refPropertyName);

    // An empty page set yields null, which callers cannot tell apart from an unhandled macro name.
    if (!pages.isEmpty())
    {
      return TransclusionMacroContext.createByStandardParameters(
          macroDefinition, pages);
    }
    return null;
  }
}
