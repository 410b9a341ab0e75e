/*
 * Feeds a property tracker from a document already built from page properties, without parsing the
 * page body. The parse method sets the tracker version, then reports the non-artificial properties
 * and the named artificial ones with consecutive positions, and finally calls createDocument. Any
 * exception instead leads to a debug log, a tracker abort and a null result. The getters delegate
 * to the wrapped PropertiesDocument, except that draft and preview are always false and the
 * temporary flag comes from the constructor.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentProcessor;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the properties without turning the page body into elements.
 */
class ConfluencePropertiesDocumentProcessor
        implements ConfluenceProjectdocDocumentProcessor
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(ConfluencePropertiesDocumentProcessor.class);

  private final I18nService i18nService;

  // --- members --------------------------------------------------------------

  private final PropertiesDocument propertiesDocument;

  /**
   * Returned by isTemporary only; parse does not read it.
   */
  private final boolean temporaryParsingRequested;

  // --- constructors ---------------------------------------------------------

  /**
   * It is assumed that the document is temporary.
   *
   * @param i18nService
   *          the service to resolve i18n text at runtime.
   * @param propertiesDocument
   *          the cached page and the document built from the properties.
   */
  public ConfluencePropertiesDocumentProcessor(final I18nService i18nService,
      final PropertiesDocument propertiesDocument)
  {
    // Delegates with the flag set to true, so isTemporary reports true for processors built this
    // way.
    this(i18nService, propertiesDocument, true);
  }

  /**
   * Uses the document defined by the page.
   *
   * @param i18nService
   *          the service to resolve i18n text at runtime.
   * @param propertiesDocument
   *          the cached page and the document built from the properties.
   * @param temporaryParsingRequested
   *          if {@code true} the document is prepared temporarily otherwise,
   *          the document is considered persistent.
   */
  public ConfluencePropertiesDocumentProcessor(final I18nService i18nService,
      final PropertiesDocument propertiesDocument,
      final boolean temporaryParsingRequested)
  {
    this.i18nService = i18nService;
    this.propertiesDocument = propertiesDocument;
    this.temporaryParsingRequested = temporaryParsingRequested;
  }

  // --- get&set --------------------------------------------------------------

  @Override
  public long getDocumentId()
  {
    return propertiesDocument.getDocumentId();
  }

  @Override
  public int getDocumentVersion()
  {
    final Page page = propertiesDocument.getPage();
    if (page != null)
    {
      return page.getVersion();
    }

    // Without a cached page the version is reported as 0 rather than failing.
    return 0;
  }

  @Override
  public String getDisplayTitle()
  {
    return propertiesDocument.getDisplayTitle();
  }

  @Override
  public ConfluenceDocument getDocument()
  {
    return propertiesDocument.getConfluenceDocument();
  }

  @Override
  public boolean isDraft()
  {
    // Fixed to false, as is isPreview; the wrapped document is never treated as a draft or preview
    // here.
    return false;
  }

  @Override
  public boolean isPreview()
  {
    return false;
  }

  @Override
  public String getSpaceKey()
  {
    return propertiesDocument.getSpaceKey();
  }

  @Override
  public boolean isTemporary()
  {
    return temporaryParsingRequested;
  }

  // --- business -------------------------------------------------------------

  @Override
  public ProjectdocDocument parse(final PropertyTracker tracker,
      final ConversionContext conversionContext)
  {
    final ProjectdocDocument document = propertiesDocument
        .getProjectdocDocument();
    try
    {
      // The version is passed to the tracker before any property is reported.
      tracker.setVersion(propertiesDocument.getVersion());

      // One counter is shared by both loops, so artificial properties continue the numbering:
      // three non-artificial properties take positions 0, 1 and 2, and the first artificial one
      // takes 3.
      int position = 0;
      for (final DocumentProperty property : propertiesDocument
          .getProjectdocDocument().getNonArtificialProperties().values())
      {
        // A delegated value is reported as an empty property carrying only its name and its
        // controls, so the value itself is not passed on.
        if (property.isDelegatedValue())
        {
          tracker.emptyProperty(property.getName(),
              property.getControlsAsString(), position++);
        }
        else
        {
          tracker.property(property, position++);
        }
      }

      for (final DocumentProperty property : document
          .getArtificialProperties().values())
      {
        final String name = property.getName();
        // Artificial properties with a null, empty or whitespace-only name are skipped and do not
        // use up a position.
        if (StringUtils.isBlank(name))
        {
          continue;
        }
        tracker.property(property, position++);
      }
      // Called only after every property has been reported, so the tracker sees the complete set.
      tracker.createDocument();

      return document;
    } catch (final Exception e)
    {
      // The message includes the full page content and is built only when debug logging is on.
      if (LOG.isDebugEnabled())
      {
        final I18NBean i18n = i18nService.createI18n();
        final String message = i18n.getText(
            "projectdoc.query.error.cannotParseConfluencePageBody",
            new String[]
            { propertiesDocument.getDocumentId() + ":"
                + propertiesDocument.getDisplayTitle(),
                propertiesDocument.getConfluenceDocument().getContent() });
        LOG.debug(message, e);
      }

      // Callers of parse must handle null, which marks a failed run after the tracker has been
      // aborted.
      tracker.abort();
      return null;
    }
  }

  @Override
  public ProjectdocDocument parse(final PropertyTracker tracker,
      final PropertiesLoadContext loadContext)
  {
    // The load context is ignored and the conversion context is passed as null; the other parse
    // never reads that context.
    return parse(tracker, (ConversionContext) null);
  }

}
