/*
 * Bundles the settings of one transclusion macro (body, id and tag markers, heading flag,
 * referenced pages) and attaches it to a Confluence conversion context under one property key.
 * Code holding only the conversion context can then find out which macro did the transclusion.
 * Instances are built from macro parameters by createByStandardParameters, stored at most once per
 * context with setToContext, and read back with getFromContext. Iterating an instance walks its
 * referenced pages.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPages;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;

import java.util.Iterator;

import javax.annotation.Nullable;

public class TransclusionMacroContext
    implements Iterable<Page>
{
  // --- members -------------------------------------------------------------

  public static final String KEY = TransclusionMacroContext.class.getName();

  /**
   * Exposed so the validator can locate this macro on the page and walk its parents.
   */
  private final MacroDefinition transclusionMacroDefinition;

  private final String macroBody;

  private final TransclusionMarkers idMarkers;

  private final TransclusionMarkers tagMarkers;

  private final TranscludedPages referencedPages;

  private final boolean renderDocumentNameAsHeading;

  // --- constructor ---------------------------------------------------------

  /**
   * Standard constructor.
   * 
   * @param transclusionMacroDefinition the macro definition of the transclusion
   *          associated with this conversion context.
   * @param macroBody the body of the macro
   * @param idMarkers the id markers to select the fragments of the macro
   *          content to include in output
   * @param tagMarkers the tags to select the fragments of the macro content to
   *          include in output
   * @param referencedPages the pages referenced or included by the transclusion
   *          macro
   * @param renderDocumentNameAsHeading the flag indicating if a heading should
   *          be rendered for each included document
   */
  TransclusionMacroContext(final MacroDefinition transclusionMacroDefinition,
      final String macroBody, final TransclusionMarkers idMarkers,
      final TransclusionMarkers tagMarkers,
      final TranscludedPages referencedPages,
      final boolean renderDocumentNameAsHeading)
  {
    this.transclusionMacroDefinition = transclusionMacroDefinition;
    this.macroBody = macroBody;
    this.idMarkers = idMarkers;
    this.tagMarkers = tagMarkers;
    this.referencedPages = referencedPages;
    this.renderDocumentNameAsHeading = renderDocumentNameAsHeading;
  }

  // --- factory -------------------------------------------------------------

  public static TransclusionMacroContext createByStandardParameters(
      final MacroDefinition transclusionMacroDefinition,
      final TranscludedPages referencedPages)
  {
    final String macroBody = transclusionMacroDefinition.getBodyText();
    // Boolean.parseBoolean yields true only for "true" in any letter case; a missing parameter
    // gives null and therefore false.
    final boolean renderDocumentNameAsHeading =
        Boolean.parseBoolean(transclusionMacroDefinition.getParameter(
            "render-document-name-as-heading"));
    // Ids and tags are parsed separately from the ids and tags parameters; what a missing
    // parameter turns into is up to TransclusionMarkers.fromString.
    final TransclusionMarkers idMarkers = TransclusionMarkers.fromString(
        transclusionMacroDefinition.getParameter("ids"));
    final TransclusionMarkers tagMarkers = TransclusionMarkers.fromString(
        transclusionMacroDefinition.getParameter("tags"));

    return new TransclusionMacroContext(transclusionMacroDefinition, macroBody,
        idMarkers, tagMarkers, referencedPages, renderDocumentNameAsHeading);
  }

  public static void setToContext(final ConversionContext conversionContext,
      final TransclusionMacroContext transclusionMacroContext)
  {
    // A value of another type under KEY would make this cast throw ClassCastException.
    final TransclusionMacroContext context =
        (TransclusionMacroContext) conversionContext.getProperty(KEY);

    // A second macro context on the same conversion context is refused rather than overwriting the
    // first one.
    if (context != null)
    {
      final String message =
          "There must only be one macro in a conversion context. Wanted to add '"
              + transclusionMacroContext + "' but found already stored '"
              + context + "'.";
      throw new IllegalStateException(message);
    }

    conversionContext.setProperty(KEY, transclusionMacroContext);
  }

  @Nullable
  public static TransclusionMacroContext getFromContext(
      final ConversionContext conversionContext)
  {
    // Null when nothing was set; the validator uses that to skip to the next level.
    final TransclusionMacroContext contexts =
        (TransclusionMacroContext) conversionContext.getProperty(TransclusionMacroContext.KEY);
    return contexts;
  }

  // --- get & is ------------------------------------------------------------

  public MacroDefinition getMacroDefinition()
  {
    return transclusionMacroDefinition;
  }

  public String getMacroBody()
  {
    return macroBody;
  }

  public TransclusionMarkers getIdMarkers()
  {
    return idMarkers;
  }

  public TransclusionMarkers getTagMarkers()
  {
    return tagMarkers;
  }

  public TranscludedPages getReferencedPages()
  {
    return referencedPages;
  }

  public boolean isRenderDocumentNameAsHeading()
  {
    return renderDocumentNameAsHeading;
  }

  // --- object basics -------------------------------------------------------

  @Override
  public Iterator<Page> iterator()
  {
    // Contents and order come entirely from the referenced pages object.
    return referencedPages.iterator();
  }

  @Override
  public String toString()
  {
    // Prints body, markers, heading flag and each page as space key, a dot and display title on
    // its own line; the macro definition itself is not printed.
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("Macro Body     : ").append(macroBody);
    buffer.append("\nID Markers     : ").append(idMarkers);
    buffer.append("\nTag Markers    : ").append(tagMarkers);
    buffer.append("\nName As Heading: ").append(renderDocumentNameAsHeading);
    buffer.append("\nPages: ");
    for (final Page page : referencedPages)
    {
      buffer.append("\n  - ").append(page.getSpaceKey()).append('.')
          .append(page.getDisplayTitle());
    }
    return buffer.toString();
  }
}
