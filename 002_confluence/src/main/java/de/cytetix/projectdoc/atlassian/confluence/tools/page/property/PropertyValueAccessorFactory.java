/*
 * Picks an accessor for a property cell's stored XHTML by trying each known macro configuration in
 * order, then an HTML list, then plain comma-separated text, so a result is always returned.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page.property;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;

import org.jsoup.nodes.Element;

class PropertyValueAccessorFactory {

  /**
   * Tried in this order; the first macro found wins. A configuration without a parameter name
   * reads values from the macro body.
   */
  private static final AccessorConfig[] CONFIGS = {
      createConfig("projectdoc-name-list", "names"),
      createConfig("projectdoc-tag-list-macro", "names"),
      createConfig("projectdoc-name-body-list"),
      createConfig("projectdoc-tag-body-list-macro"),
      createConfig("projectdoc-transclusion-parent-property", "parent-doctype"),
      createConfig("projectdoc-iteration", "value"), };

  private static final class AccessorConfig {
    private final String macroName;

    private final String macroParameterName;

    private AccessorConfig(final String macroName,
        final String macroParameterName) {
      this.macroName = macroName;
      this.macroParameterName = macroParameterName;
    }

  }

  private static AccessorConfig createConfig(final String macroName,
      final String macroParameterName) {
    return new AccessorConfig(macroName, macroParameterName);
  }

  private static AccessorConfig createConfig(final String macroName) {
    return createConfig(macroName, null);
  }

  PropertyValueAccessor createAccessor(final String propertyValue) {

    final Element body = ConfluenceDocumentParserHelper
        .parseForHtmlBody(propertyValue);

    // A macro only matches when the parsed body holds exactly one structured macro with that name,
    // so cells with several macros fall through to the later checks.
    for (final AccessorConfig config : CONFIGS) {
      final PropertyValueAccessor accessor = GenericMacroPropertyValueAccessor
          .createAccessor(body, config.macroName, config.macroParameterName);
      if (accessor != null) {
        return accessor;
      }
    }

    final PropertyValueAccessor accessor = HtmlListPropertyValueAccessor
        .createAccessor(body);
    if (accessor != null) {
      return accessor;
    }

    // The fallback splits the raw string, not the parsed body, by commas.
    final PropertyValueAccessor csvAccessor = CsvPropertyValueAccessor
        .createAccessor(propertyValue);

    return csvAccessor;
  }

}
