package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds properties to the document of the transcluding page that are merely
 * transcluded and not present in the transcluding page.
 */
public class ArtificialTransclusionHelper
{
  // ********************************* Fields *********************************

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ArtificialTransclusionHelper.class);

  // --- members --------------------------------------------------------------

  private final Set<String> transcludedDocumentTitles;

  // ****************************** Constructors ******************************

  ArtificialTransclusionHelper(final Set<String> transcludedDocumentTitles)
  {
    // A null set is replaced by an empty set of this helper's own, so recording entries never
    // fails. Entries recorded then are not visible to the caller.
    this.transcludedDocumentTitles =
        transcludedDocumentTitles != null ? transcludedDocumentTitles
            : new HashSet<String>();
  }

  // ********************************* Methods ********************************

  void provideTransclusion(final PropertiesDocument transcludingDocument,
      final PropertiesDocument transcludedDocument)
  {
    final ProjectdocDocument transcludingProjectdocDocument =
        transcludingDocument.getProjectdocDocument();
    final ConfluenceDocument transcludedConfluenceDocument =
        transcludedDocument.getConfluenceDocument();
    provideTransclusion(transcludingProjectdocDocument,
        transcludedConfluenceDocument);
  }

  void provideTransclusion(
      final ProjectdocDocument transcludingProjectdocDocument,
      final ConfluenceDocument transcludedDocument)
  {
    final String space = transcludedDocument.getSpaceKey();
    final String title = transcludedDocument.getDisplayTitle();
    provideTransclusion(transcludingProjectdocDocument, space, title);
  }

  /**
   * Appends the "space.title" entry to the comma-separated TranscludedDocumentTitles property of
   * the transcluding document and skips entries already listed. The entry is recorded in the title
   * set in every case.
   */
  void provideTransclusion(
      final ProjectdocDocument transcludingProjectdocDocument,
      final String space, final String title)
  {
    // propagate the fact that the corresponding excerpt has been transcluded
    // to the transcluding page
    final String key = "TranscludedDocumentTitles";
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Providing transclusion information to {}.", key);
    }

    final String newEntry = createSpaceTitle(space, title);
    final DocumentProperty property =
        transcludingProjectdocDocument.getProperty(key);
    // A missing or blank original value is replaced by the new entry alone instead of being
    // appended to.
    if (!DocumentProperty.isBlankOriginal(property))
    {
      final String originalValue = property.getOriginalValue();

      // Listed values are split on commas and trimmed before comparing, so "A.Intro, B.Notes"
      // already contains "B.Notes".
      if (!containsValue(originalValue, newEntry))
      {
        // Example: original "A.Intro" and new entry "B.Notes" give "A.Intro, B.Notes".
        final String value = originalValue + ", " + newEntry;

        transcludingProjectdocDocument.putPlainArtificial(key, value);
      }
    }
    else
    {
      transcludingProjectdocDocument.putPlainArtificial(key, newEntry);
    }

    if (LOG.isDebugEnabled())
    {
      final DocumentProperty reloadedProperty =
          transcludingProjectdocDocument.getProperty(key);
      if (reloadedProperty != null)
      {
        final String value = reloadedProperty.getOriginalValue();

        LOG.debug("New entry {} is added to document {} for key {}: {}",
            newEntry, transcludingProjectdocDocument.getConfluenceDocumentId(),
            key, value);
      }
      else
      {
        LOG.debug("No entry {} is added to document {} for key {}.", newEntry,
            transcludingProjectdocDocument.getConfluenceDocumentId(), key);
      }
    }

    // Recorded even when the property already held the entry and was left unchanged.
    transcludedDocumentTitles.add(newEntry);
  }

  /**
   * Composes the key of a space and the title of a page as <code>
   * spaceKey + '.' + pageTitle</code>.
   *
   * @param spaceKey the key of the space containing the page.
   * @param pageTitle the title of the page.
   * @return the composition of the key and title as used in this class.
   */
  public static String createSpaceTitle(final String spaceKey,
      final String pageTitle)
  {
    // Example: space "DOC" and title "Intro" give "DOC.Intro". A null part appears as "null"
    // through string concatenation.
    final String value = spaceKey + '.' + pageTitle;
    return value;
  }

  /**
   * The list must not be null. The only caller passes a non-blank original value.
   */
  private static boolean containsValue(final String listOfValues,
      final String value)
  {
    for (final String element : listOfValues.split(","))
    {
      if (value.equals(Utils.trim(element)))
      {
        return true;
      }
    }
    return false;
  }
}
