/*
 * Collects the macro definitions reachable through one transclusion macro by visiting each
 * referenced page the user may view. For each page it parses the body into a navigator and
 * prepares two conversion contexts for that page. It then pushes a new single transclusion
 * context, built from the macro's markers, onto a copy of the current stack and lets the accessor
 * extract macro definitions from the body with that stack. Results from all pages are merged; a
 * page that raises a recursion exception is logged and skipped.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.SingleTransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.StackedTransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TranscludedMacroDefinitionsAccessor;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TransitiveTranscludedContentFetcher
{
  private final static Logger LOG =
      LoggerFactory.getLogger(TransitiveTranscludedContentFetcher.class);

  /**
   * Decides which referenced pages may be read and supplies the localization used to find the name
   * property.
   */
  private final ProjectdocUser user;

  private final TranscludedMacroDefinitionsAccessor accessor;

  private final TemplatePlaceholderReplacerCreatorService replacerCreator;

  TransitiveTranscludedContentFetcher(
      final ProjectdocUser user,
      final TranscludedMacroDefinitionsAccessor accessor,
      final TemplatePlaceholderReplacerCreatorService replacerCreator)
  {
    this.user = user;
    this.accessor = accessor;
    this.replacerCreator = replacerCreator;
  }

  /**
   * Each page gets its own stack, built with copyAndSwitch or copyAndAdd from the incoming one.
   */
  public TranscludedMacroDefinitions extract(
      final StackedTransclusionContext transclusionContext,
      final TransclusionMacroContext macro)
  {
    final TranscludedMacroDefinitions extractedMacros =
        new TranscludedMacroDefinitions();

    final ConversionContext transcludedPageConversionContext =
        transclusionContext.getConversionContext();
    // Both per-page contexts derive from the conversion context that rendered the transcluding
    // page.
    final CopyConversionContextHelper copyContextHelper =
        CopyConversionContextHelper.createFromContext(
            transcludedPageConversionContext);

    for (final Page referencedPage : macro)
    {
      // Pages without view permission contribute nothing and raise no error.
      if (!user.hasPermissionsToView(referencedPage))
      {
        continue;
      }

      try
      {
        final String transcludedPageFragment =
            referencedPage.getBodyAsString();

        // This context carries the parsed body under the navigator key plus the macro context, and
        // is the one handed to the accessor.
        final ConversionContext finderPageContext =
            copyContextHelper.createForTransclusion(referencedPage);
        final IntraPageNavigator finderNavigator =
            JSoupIntraPageNavigator.fromString(transcludedPageFragment);
        finderPageContext.setProperty(JSoupIntraPageNavigator.KEY,
            finderNavigator);

        final boolean allowTransitiveTransclusion =
            transclusionContext.isAllowTransitiveTransclusion();
        // A second context for the same page backs the new stack level; it is created before the
        // macro context is set on the first one.
        final ConversionContext finderPageContextCopy =
            copyContextHelper.createForTransclusion(referencedPage);
        // Placeholders are resolved against the transcluding page's context, not the referenced
        // page's.
        final TemplatePlaceholderReplacer replacer = replacerCreator
            .createTemplateReplacer(transcludedPageConversionContext);
        TransclusionMacroContext.setToContext(finderPageContext, macro);

        // The two boolean arguments record whether the macro set no id markers and no tag markers.
        final SingleTransclusionContext finderTransclusionContext =
            new SingleTransclusionContext(finderPageContextCopy,
                macro.getIdMarkers(), macro.getTagMarkers(), replacer,
                macro.getMacroBody(), macro.getIdMarkers().isEmpty(),
                macro.getTagMarkers().isEmpty(),
                allowTransitiveTransclusion);

        // Switching instead of adding happens only when headings are rendered and the page's name
        // is accepted by the current id markers.
        final boolean doSwitch =
            documentNameMatching(transclusionContext, macro, referencedPage);

        final StackedTransclusionContext copy = doSwitch
            ? transclusionContext.copyAndSwitch(finderTransclusionContext,
                true)
            : transclusionContext.copyAndAdd(finderTransclusionContext);

        final TranscludedMacroDefinitions transcludedMacroDefinitions =
            accessor.getMacroDefinitions(finderPageContext, copy,
                transcludedPageFragment);
        extractedMacros.addAll(transcludedMacroDefinitions);
      }
      catch (final TransclusionPathRecursionException e)
      {
        // Only this page is dropped; the loop continues with the next referenced page.
        LOG.debug("Cannot create transclusion context: {}", e.getMessage());
      }
    }

    return extractedMacros;
  }

  /**
   * Always false when headings are off; otherwise the result depends on whether the current id
   * markers accept the document name, which may be null.
   */
  private boolean documentNameMatching(
      final StackedTransclusionContext transclusionContext,
      final TransclusionMacroContext macro, final Page referencedPage)
  {
    final boolean doSwitch;
    if (macro.isRenderDocumentNameAsHeading())
    {
      final String documentName = fetchDocumentName(referencedPage);
      doSwitch = transclusionContext.getIds().accepts(documentName);
    }
    else
    {
      doSwitch = false;
    }
    return doSwitch;
  }

  /**
   * Reads the localized name property of the page's minimal projectdoc document and returns its
   * normalized rendered value. Returns null when the document or the property is missing.
   */
  private String fetchDocumentName(final Page referencedPage)
  {
    final RenderingPropertiesDocument document =
        accessor.fetchMinimalProjectdocDocument(referencedPage);

    if (document != null)
    {
      final String nameName =
          user.createI18n().getText("projectdoc.doctype.common.name");
      final DocumentProperty nameProperty = document.getProperty(nameName);

      if (nameProperty != null)
      {
        final String name = nameProperty.getNormalizedRenderedValue();
        return name;
      }
    }

    return null;
  }
}
