/*
 * Holds identified contents keyed by their marker, for lookup by marker and for iteration over the
 * contents.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Meta document information of a page.
 */
public class DocumentContent
    implements Iterable<IdentifiedContent>
{
  // ********************************** Fields ********************************

  private final Map<String, IdentifiedContent> identifiedContents;

  // ******************************* Constructors *****************************

  public DocumentContent(final List<IdentifiedContent> identifiedContents)
  {
    // Built from the list in its order; when two contents share a marker, the later one replaces
    // the earlier but keeps the earlier position.
    this.identifiedContents = toMap(identifiedContents);
  }

  public DocumentContent()
  {
    // Empty contents; the field is private and nothing adds to it later.
    this.identifiedContents = new HashMap<String, IdentifiedContent>();
  }

  // ********************************* Methods ********************************

  public int getSize()
  {
    // Counts distinct markers, so it can be less than the length of the list passed in.
    return identifiedContents.size();
  }

  // --- basic methods --------------------------------------------------------

  private static Map<String, IdentifiedContent> toMap(
      final List<IdentifiedContent> input)
  {
    final Map<String, IdentifiedContent> identifiedContents =
        new LinkedHashMap<String, IdentifiedContent>();

    for (final IdentifiedContent content : input)
    {
      identifiedContents.put(content.getMarker(), content);
    }

    return identifiedContents;
  }

  // -------------------------------------------------------------------------

  @Override
  public Iterator<IdentifiedContent> iterator()
  {
    // Yields contents in list order for the list constructor.
    return identifiedContents.values().iterator();
  }

  // --- retrieval ------------------------------------------------------------

  @CheckForNull
  public IdentifiedContent getContent(final String marker)
  {
    // Returns null when no content carries the given marker.
    return identifiedContents.get(marker);
  }
}
