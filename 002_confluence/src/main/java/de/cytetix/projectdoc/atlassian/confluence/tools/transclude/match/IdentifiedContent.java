package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.xhtml.api.MacroDefinition;

/**
 * The content with an id of an entity.
 */
public class IdentifiedContent
{
  // ********************************* Fields *********************************

  /**
   * The macro definition associated with the content.
   */
  private final MacroDefinition macroDefinition;

  /**
   * The content in the macro definition.
   */
  private final String content;

  // **************************** Initialization ******************************

  IdentifiedContent(final MacroDefinition macroDefinition)
  {
    // Takes the content from the macro body text. copy() swaps the content but keeps the macro
    // definition, so the marker stays the same.
    this(macroDefinition, macroDefinition.getBodyText());
  }

  private IdentifiedContent(final MacroDefinition macroDefinition,
      final String content)
  {
    this.macroDefinition = macroDefinition;
    this.content = content;
  }

  public static IdentifiedContent copy(final IdentifiedContent instance,
      final String content)
  {
    return new IdentifiedContent(instance.macroDefinition, content);
  }

  // ********************************* Methods *******************************

  /**
   * Fetches the ID of this content.
   *
   * @return the ID
   */
  public String getMarker()
  {
    final String marker = TransclusionHandler.fetchMarker(macroDefinition);
    return marker;
  }

  /**
   * Fetches the actual content as text.
   *
   * @return the content.
   */
  public String getContent()
  {
    return content;
  }

}
