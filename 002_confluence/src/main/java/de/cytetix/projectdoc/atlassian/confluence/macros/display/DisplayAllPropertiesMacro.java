/*
 * Renders all properties of one document as a Confluence-style table with name, original value,
 * rendered value and controls columns. execute picks the current document or the one named by the
 * document parameter. It returns an empty string when no document is found, and a no-permission
 * fragment when the user may not view it. renderDocumentProperties then renders each property in a
 * context created for that document and writes one row per property in sorted order, with an
 * optional counter column.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.macro.ProjectdocMacro;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.TreeSet;

/**
 * Displays all properties of a page.
 */
public class DisplayAllPropertiesMacro extends ProjectdocMacro {
  // --- constants ------------------------------------------------------------

  /**
   * The name of the macro.
   */
  public static final String NAME = "projectdoc-display-all-properties-macro";

  /**
   * Macro parameter naming another document to display; when it is absent, the page being rendered
   * is used.
   */
  private static final String PARAM_DOCUMENT = "document";

  // --- initialization -------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param user the user component.
   * @param core the core services.
   */
  public DisplayAllPropertiesMacro(final ProjectdocUser user,
      final CoreMacroServices core) {
    super(user, core);
  }

  // --- business -------------------------------------------------------------

  @Override
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }

  @Override
  protected String execute(final ProjectdocUser user,
      final ProjectdocMacroContext macroContext,
      final RenderingPropertiesDocument currentDocument) {
    final String document = macroContext.getParameter(PARAM_DOCUMENT, null);
    final ConversionContext conversionContext =
        macroContext.getConversionContext();

    final PropertiesDocumentService propertiesDocumentCreator =
        propertiesDocumentService();

    final ProjectdocPropertiesDocumentFacade selectedDocument;
    // Without the parameter, the already-resolved current document is used directly, with no
    // lookup.
    if (document == null) {
      selectedDocument = currentDocument;
    } else {
      selectedDocument =
          propertiesDocumentCreator.fetchDocument(conversionContext, document);
    }

    // A named document that cannot be fetched renders nothing rather than an error.
    if (selectedDocument == null) {
      return "";
    }

    // The permission check applies to whichever document was selected, including one named by the
    // parameter.
    if (!user.hasPermissionsToView(selectedDocument)) {
      return MacroUtils.noPermissionHtmlFragment();
    }

    final StringBuilder buffer = new StringBuilder(2048);
    renderDocumentProperties(conversionContext, macroContext, buffer,
        selectedDocument, propertiesDocumentCreator);

    return buffer.toString();
  }

  @SuppressWarnings("boxing")
  private void renderDocumentProperties(final ConversionContext baseContext,
      final ProjectdocMacroContext macroContext, final StringBuilder buffer,
      final ProjectdocPropertiesDocumentFacade propertiesDocument,
      final PropertiesDocumentService propertiesDocumentCreator) {
    // Off unless render-counter-column is true; the header and each row check the same flag, so
    // the columns stay aligned.
    final boolean renderRowNumber =
        macroContext.getParameterAsBoolean("render-counter-column", false);

    buffer.append("<h2>Document Properties</h2>");
    buffer.append("<div class=\"table-wrap\">\n")
        .append("<table class=\"confluenceTable\"><tbody>\n");
    buffer.append("  <tr>");
    if (renderRowNumber) {
      buffer.append("<th class=\"confluenceTh\">#</th>");
    }
    buffer
        .append("<th class=\"confluenceTh\">Name</th>")
        .append("<th class=\"confluenceTh\">Original</th>")
        .append("<th class=\"confluenceTh\">Rendered</th>")
        .append("<th class=\"confluenceTh\">Controls</th>").append("</tr>\n");
    // Properties are rendered in a context created by the displayed document from the base
    // context, not in the base context itself.
    final ConversionContext conversionContext =
        propertiesDocument.createContext(baseContext);
    int rowCounter = 0;
    // Copying into a TreeSet sorts by DocumentProperty's natural ordering; properties that compare
    // equal collapse into one row.
    for (final DocumentProperty property : new TreeSet<DocumentProperty>(
        propertiesDocument.getProjectdocDocument().getProperties())) {
      // Rendering happens here, before the row reads getRenderedValue.
      property.renderAndSet(conversionContext, propertiesDocumentCreator);
      buffer.append("  <tr>");
      if (renderRowNumber) {
        // Pre-increment numbers rows from 1, so the third property shows 3.
        buffer.append("<td class=\"confluenceTd projectdoc-counter-column\">")
            .append(++rowCounter).append("</td>");
      }
      renderCell(buffer, property.getName());
      final String originalValue = property.getOriginalValue();
      if (originalValue != null && originalValue.contains("<ac:")) {
        // Show a placeholder instead of the raw macro markup.
        renderEncodedCell(buffer, "&lt;macro&gt;");
      } else {
        // The original value is HTML-encoded so it shows as text; a null value
        // becomes an empty cell.
        renderEncodedCell(buffer, originalValue != null
            ? EncodingUtils.htmlEncode(originalValue) : null);
      }
      renderEncodedCell(buffer, property.getRenderedValue());
      renderCell(buffer, property.getControlsAsString());
      buffer.append("  </tr>");
    }

    buffer.append("</tbody></table></div>\n");
  }

  /**
   * For raw text: the value is HTML-encoded, and null becomes an escaped unset placeholder.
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
   * For content that is already HTML: it is appended as is, and null becomes an empty cell rather
   * than renderCell's placeholder.
   */
  private static StringBuilder renderEncodedCell(final StringBuilder buffer,
      final String encodedContent) {
    final String normalizedContent = encodedContent != null ? encodedContent
        : "";
    return buffer.append("\n    <td class=\"confluenceTd\">")
        .append(normalizedContent).append("</td>\n");
  }

}
