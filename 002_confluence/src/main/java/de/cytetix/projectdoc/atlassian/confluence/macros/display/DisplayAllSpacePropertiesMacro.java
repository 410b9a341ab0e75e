/*
 * Lists the space-level properties resolved for the current conversion as a table of name, key,
 * original value, rendered value and controls. licensedExecute gets the space console through
 * spaceAdminCenter, resolves its properties and passes them to createContent. createContent sorts
 * them by property name and skips entries whose original value is blank. It renders each remaining
 * property with the inherited creator and writes one row for it.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays all properties on space level.
 */
public class DisplayAllSpacePropertiesMacro
    extends AbstractDisplayDocumentPropertyMacro {
  // --- initialization -------------------------------------------------------

  /**
   * Default constructor to instantiate the macro.
   * 
   * @param core the core services.
   * @param user the user component.
   * @param bootstrapManager the bootstrap manager.
   */
  public DisplayAllSpacePropertiesMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager) {
    super(core, user, bootstrapManager);
  }

  // --- business -------------------------------------------------------------

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // Properties are resolved against the same conversion context that is later used to render
    // them.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    final List<SpaceProperty> spaceProperties =
        console.resolveProperties(conversionContext);
    final String content = createContent(conversionContext, spaceProperties);

    return content;
  }

  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "Checked by SpaceProperty.isBlankOriginal(...)")
  private String createContent(final ConversionContext conversionContext,
      final List<SpaceProperty> spaceProperties) {
    final StringBuilder buffer = new StringBuilder(2048);
    buffer.append("<div class=\"table-wrap\">\n")
        .append("<table class=\"confluenceTable\"><tbody>\n");

    buffer
        .append("  <tr>")
        .append("<th class=\"confluenceTh\">Name</th>")
        .append("<th class=\"confluenceTh\">Space</th>")
        .append("<th class=\"confluenceTh\">Original</th>")
        .append("<th class=\"confluenceTh\">Rendered</th>")
        .append("<th class=\"confluenceTh\">Controls</th>").append("</tr>\n");

    // The comparator orders by property name; if two space properties compare equal, the TreeSet
    // keeps only the first one added.
    final Set<SpaceProperty> sorted =
        new TreeSet<SpaceProperty>(SpaceProperty.PropertyNameComparator.INSTANCE);
    sorted.addAll(spaceProperties);

    for (final SpaceProperty spaceProperty : sorted) {
      final DocumentProperty property = spaceProperty.getProperty();

      // The check runs before renderAndSet, so skipped entries are never rendered.
      if (SpaceProperty.isBlankOriginal(spaceProperty)) {
        // Skip space properties without an original value.
        continue;
      }

      // Uses the conversion context of the page hosting the macro, not a context created for each
      // document.
      property.renderAndSet(conversionContext, creator);

      buffer.append("  <tr>");
      renderCell(buffer, property.getName());
      // The Space column shows the space property's key, HTML-encoded like the name.
      renderCell(buffer, spaceProperty.getKey());

      final String originalValue = property.getOriginalValue();
      // isNotBlank also guards the contains call against null; a null original goes to renderCell,
      // which shows the unset placeholder.
      if (StringUtils.isNotBlank(originalValue)
          && originalValue.contains("<ac:")) {
        // Show a placeholder instead of the raw macro markup.
        renderEncodedCell(buffer, "&lt;macro&gt;");
      } else {
        // The original value is HTML-encoded so it shows as text.
        renderCell(buffer, originalValue);
      }

      // already encoded since rendered now
      renderEncodedCell(buffer, property.getRenderedValue());
      // Controls go through renderCell, so they are encoded, and a null value shows the unset
      // placeholder.
      renderCell(buffer, property.getControlsAsString());
      buffer.append("  </tr>");
    }

    buffer.append("</tbody></table></div>\n");

    return buffer.toString();
  }

  /**
   * Encodes raw text; null becomes an escaped unset placeholder, so the cell is never silently
   * empty.
   */
  private static StringBuilder renderCell(final StringBuilder buffer,
      final String unencodedContent) {
    final String normalizedContent =
        unencodedContent != null ? EncodingUtils.htmlEncode(unencodedContent)
            : "&lt;unset&gt;";
    return buffer.append("\n    <td class=\"confluenceTd\">")
        .append(normalizedContent).append("</td>\n");
  }

  /**
   * Appends already-encoded HTML unchanged; here null also shows the unset placeholder instead of
   * leaving the cell empty.
   */
  private static StringBuilder renderEncodedCell(final StringBuilder buffer,
      final String encodedContent) {
    final String normalizedContent = encodedContent != null ? encodedContent
        : "&lt;unset&gt;";
    return buffer.append("\n    <td class=\"confluenceTd\">")
        .append(normalizedContent).append("</td>\n");
  }

}
