/*
 * Test double of the substitution renderer: render returns null, while the two box methods are
 * widened to public and only delegate to the base class, so tests can call them directly.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

// CHECKSTYLE:OFF
public class SubstitutionRendererFake extends SubstitutionRenderer
{
  /**
   * Passes both collaborators to the base, which the box methods use for the context path and the
   * legend text.
   */
  public SubstitutionRendererFake(final BootstrapManager bootstrapManager,
      final I18NBean i18n)
  {
    super(bootstrapManager, i18n);
  }

  @Override
  public String render(final ConversionContext conversionContext,
      final ProjectdocMacroContext macroContext,
      final TransclusionMarkers idMarkers, final TransclusionMarkers tagMarkers,
      final Page transcludedPage)
  {
    // Returns null rather than markup, so only the box methods yield output.
    return null;// NOSONAR
  }

  @Override
  public void renderBoxStart(final ProjectdocMacroContext macroContext,
      final StringBuilder buffer)
  {
    super.renderBoxStart(macroContext, buffer);
  }

  @Override
  public void renderBoxEnd(final StringBuilder buffer)
  {
    super.renderBoxEnd(buffer);
  }
}
