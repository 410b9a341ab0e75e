package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

import de.cytetix.projectdoc.atlassian.confluence.macros.box.AbstractBoxMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ContentMarkerMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.DocumentContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * A handler for macro definitions that are used in transcludes.
 */
@SuppressWarnings("deprecation")
public class IdentifiedContentHandler implements MacroDefinitionHandler
{
  // ********************************* Fields *********************************

  private final List<IdentifiedContent> identifiedContents =
      Collections.synchronizedList(new ArrayList<IdentifiedContent>(32));

  private final String marker;

  /**
   * The default constructor to fetch all marked elements.
   */
  public IdentifiedContentHandler()
  {
    // A null marker means every transclusion marker macro is collected; see isSelected.
    this(null);
  }

  /**
   * Constructor to identify identified content with a certain title.
   *
   * @param marker
   *          the title of identifiers to handle content for.
   */
  public IdentifiedContentHandler(final String marker)
  {
    this.marker = marker;
  }

  // ********************************* Methods ********************************

  public DocumentContent getIdentifiedContents()
  {
    final DocumentContent documentContent =
        new DocumentContent(identifiedContents);

    return documentContent;
  }

  // --MacroDefinitionHandler------------------------------------------------

  /**
   * {@inheritDoc}
   */
  public void handle(final MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();
    // Collects only section, content-marker and box macros, and only those that match the marker
    // title if one was given. Definitions are kept in the order they are handled.
    if (isTransclusionMarker(macroName) && isSelected(macroDefinition))
    {
      identifiedContents.add(new IdentifiedContent(macroDefinition));
    }
  }

  @SuppressWarnings("javadoc")
  public static boolean isTransclusionMarker(final String macroName)
  {
    return "projectdoc-section".equals(macroName)
        || "projectdoc-content-marker".equals(macroName)
        || AbstractBoxMacro.isBoxMacro(macroName);
  }

  /**
   * Checks if an identified content is selected for the handler.
   *
   * @param macroDefinition
   *          the definition to check.
   * @return {@code true} if the definition should be handled, {@code false}
   *         otherwise.
   */
  private boolean isSelected(final MacroDefinition macroDefinition)
  {
    // Without a marker every definition is accepted. With one, the title must equal the marker
    // exactly, including case.
    if (marker == null)
    {
      return true;
    }

    final String sectionTitle = ContentMarkerMacro.getTitle(macroDefinition);
    final boolean match = marker.equals(sectionTitle);
    return match;
  }

  /**
   * Allow access to the first captured content.
   * 
   * @return the first captured content or {@code null}.
   */
  @CheckForNull
  public IdentifiedContent getFirstContent()
  {
    // Returns null rather than throwing when nothing matched, as the CheckForNull annotation says.
    if(identifiedContents.isEmpty())
    {
      return null;
    }
    
    return identifiedContents.get(0);
  }
}
