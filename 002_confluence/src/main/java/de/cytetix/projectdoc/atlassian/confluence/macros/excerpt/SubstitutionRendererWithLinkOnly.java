/*
 * Renders the disabled-transclusion box containing links only: one link to the whole page when
 * there are no markers, otherwise a list with one link per marker.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

public class SubstitutionRendererWithLinkOnly extends SubstitutionRenderer
{
  public SubstitutionRendererWithLinkOnly(final BootstrapManager bootstrapManager,
      final I18NBean i18n)
  {
    super(bootstrapManager, i18n);
  }

  @Override
  public String render(final ConversionContext conversionContext,
      final ProjectdocMacroContext macroContext, final TransclusionMarkers ids,
      final TransclusionMarkers tags, final Page transcludedPage)
  {
    final StringBuilder buffer = new StringBuilder(256);
    renderBoxStart(macroContext, buffer);

    // Id and tag markers are counted together; for 2 ids and 1 tag the list gets 3 items, ids
    // first, each linking to the page with the marker's label as fragment.
    final int fragmentCount = ids.size() + tags.size();
    if (fragmentCount == 0)
    {
      renderLink(conversionContext, buffer, transcludedPage, null);
    }
    else
    {
      buffer.append("<ul>");

      for (final TransclusionMarkers.Marker fragment : ids)
      {
        buffer.append("<li>");
        renderLink(conversionContext, buffer, transcludedPage, fragment.getLabel());
        buffer.append("</li>");
      }

      for (final TransclusionMarkers.Marker fragment : tags)
      {
        buffer.append("<li>");
        renderLink(conversionContext, buffer, transcludedPage, fragment.getLabel());
        buffer.append("</li>");
      }

      buffer.append("</ul>");
    }

    // Both branches reach this call, so the fieldset is always closed.
    renderBoxEnd(buffer);

    return buffer.toString();
  }
}
