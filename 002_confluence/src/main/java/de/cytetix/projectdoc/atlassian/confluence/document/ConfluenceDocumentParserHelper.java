package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.supplied.SupplyPropertiesParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachedDocumentPropertiesUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachmentParserFactory;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.UnknownContentTypeException;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.HtmlDisblocker;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.ProjectdocSystemProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.util.CdataWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class to access the document properties from data read from a
 * document.
 * <p>
 * This class is not thread safe. A new instance needs to be created for parsing
 * a single document.
 * </p>
 */
public final class ConfluenceDocumentParserHelper
{
  // ******************************** Fields **********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(ConfluenceDocumentParserHelper.class);

  /**
   * The default namespace prefix.
   */
  public static final String DEFAULT_NAMESPACE_PREFIX = "xml";

  /**
   * The CSS query to find the projectdoc properties macro.
   */
  private static final String CSSQUERY_DPMMACRO =
      "ac|structured-macro[ac:name=projectdoc-properties-marker]";

  /**
   * The CSS query to find the table body of the projectdoc properties macro
   * table.
   */
  private static final String CSSQUERY_TBODY = CSSQUERY_DPMMACRO + " > "
      + "ac|rich-text-body > div > table > tbody";

  /**
   * The CSS query to find the table body of the projectdoc properties macro
   * table.
   */
  private static final String CSSQUERY_TBODY_NO_DIV = CSSQUERY_DPMMACRO + " > "
      + "ac|rich-text-body > table > tbody";

  /**
   * The CSS query to find the table body of the projectdoc properties supplier
   * macro table.
   */
  private static final String CSSQUERY_SUPPLIER_TABLE_BODY =
      "ac|structured-macro[ac:name=projectdoc-properties-supplier-macro]"
          + " > " + "ac|rich-text-body > table > tbody";

  /**
   * The CSS query to find the projectdoc properties supply by attachments macro
   * <em>add attached property</em>.
   */
  private static final String CSSQUERY_SUPPLIED_ATTACHMENTS_MACRO =
      "ac|structured-macro[ac:name=projectdoc-properties-supply-by-attachment-macro]";

  /**
   * The CSS query to find the attachment as the anchor of the supply by
   * attachments macro <em>add attached property</em>.
   */
  private static final String CSSQUERY_ATTACHMENT_NAME =
      "ac|parameter[ac:name=name]";

  /**
   * The CSS query that reads table bodies from draft documents.
   */
  private static final String CSSQUERY_DRAFT_TBODY =
      "table[class*=confluenceTable] > tbody";

  /**
   * The CSS query to read the <code>doctype</code> parameter of the projectdoc
   * properties macro.
   */
  private static final String CSSQUERY_DOCTYPE_PARAMETER =
      CSSQUERY_DPMMACRO + " > " + "ac|parameter[ac:name=doctype]";

  /**
   * The CSS query to read the <code>delegate-document</code> parameter of the
   * projectdoc properties macro.
   */
  private static final String CSSQUERY_DELEGATE_TITLE = CSSQUERY_DPMMACRO
      + " > " + "ac|parameter[ac:name=delegate-document]";

  private final I18NBean i18n;

  private final long pageId;

  /**
   * The tracker of analytic data.
   */
  private final PropertyTracker tracker;

  /**
   * The service to fetch attachments from.
   */
  private final DocumentPropertyFetcher documentService;

  private final HtmlDisblocker disblocker = new HtmlDisblocker();

  private final SpaceAdminCenter spaceAdminCenter;

  private final FragmentRenderer renderer;

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   *
   * @param spaceAdminCenter the provider to for default property configurations
   *          per space.
   * @param i18n the internationalization provider with preloaded locale.
   * @param pageId the id of the page read.
   * @param tracker the output to send extracted properties to.
   * @param documentService the provider to use for fetching attachments or
   *          delegate documents.
   * @param renderer the service to create renderer representations.
   */
  ConfluenceDocumentParserHelper(final SpaceAdminCenter spaceAdminCenter,
      final I18NBean i18n, final long pageId, final PropertyTracker tracker,
      final DocumentPropertyFetcher documentService,
      final FragmentRenderer renderer)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.i18n = i18n;
    this.pageId = pageId;
    this.tracker = tracker;
    this.documentService = documentService;
    this.renderer = renderer;
  }

  // ****************************** Static Methods ****************************

  /**
   * Parses the value as HTML and returns its body element.
   *
   * @param propertyValue the value to parse.
   * @return the body element of the parsed value or <code>null</code> if the
   *         value cannot be parsed.
   */
  @Nullable
  public static Element parseForHtmlBody(final String propertyValue)
  {
    final Document xml = parse(propertyValue);
    if (xml != null)
    {
      final Element rootElement = xml.body();
      return rootElement;
    }
    return null;
  }

  /**
   * Parses the value as XML and returns its body element, or the document
   * itself if there is no body.
   *
   * @param propertyValue the value to parse.
   * @return the body element of the parsed value or <code>null</code> if the
   *         value cannot be parsed.
   */
  @Nullable
  public static Element parseForXmlBody(final String propertyValue)
  {
    final Document xml = parse(propertyValue, false);
    if (xml != null)
    {
      final Element rootElement = xml.body();
      // XML parsing may produce no body element, so the whole document is returned instead.
      if (rootElement == null)
      {
        return xml;
      }
      return rootElement;
    }
    return null;
  }

  private static void logParsingWarning(final String propertyValue,
      final RuntimeException e)
  {
    if (LOG.isWarnEnabled())
    {
      LOG.warn(
          "Cannot parse fragment '{}' (set {} to DEBUG for stacktrace): {}",
          new Object[] {
              propertyValue, ConfluenceDocumentParserHelper.class.getName(),
              e.getMessage()
          });
      if (LOG.isDebugEnabled())
      {
        // The stack trace is only built at debug level because building it is expensive and
        // verbose.
        final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
        LOG.debug("'\t trace:" + trace.toString());
      }
    }
  }

  /**
   * Returns the <em>body</em> of the returned document.
   *
   * @param document the document to read.
   * @return the <em>body</em> of the returned document.
   */
  @Nullable
  public static String extractBody(final Document document)
  {
    final Element rootElement = document.body();
    if (rootElement != null)
    {
      return rootElement.html();
    }
    return null;
  }

  @Nullable
  public static Document parse(final String body)
  {
    return parse(body, true);
  }

  @Nullable
  public static Document parse(final String body, final boolean asHtml)
  {
    if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled())
    {
      ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug(
          "Parsing document body with JSoup (CDATA): {} characters",
          body.length());
    }

    try
    {
      // Any runtime exception during parsing is logged and turned into null, so callers must
      // handle a null result.
      final CdataWorkaround cdataEscaped = new CdataWorkaround(body, asHtml);
      final Document document = cdataEscaped.parse();
      return document;
    }
    catch (final RuntimeException e)
    {
      logParsingWarning(body, e);
      return null;
    }
  }

  // **************************** Instance Methods ****************************

  /**
   * Creates and sets the properties returned by this fetcher for the given
   * document.
   *
   * @param macroBodyDoc the document to read the projectdoc properties from.
   * @param page the document itself for which properties are parsed.
   * @return <code>true</code> if and only if properties have been read as this
   *         is a projectdoc document.
   * @throws IOException signals that fetching linked documents or attached
   *           properties files has caused problems.
   */
  boolean parse(final Element macroBodyDoc, @Nullable final Page page)
      throws IOException
  {
    // Without a page the version is recorded as 0, which matches the unknown version used by the
    // processor interface.
    tracker.setVersion(page != null ? page.getVersion() : 0);

    final Element documentPropertiesMarkerMacroElement =
        macroBodyDoc.select(CSSQUERY_DPMMACRO).first();

    if (null != documentPropertiesMarkerMacroElement)
    {
      // The doctype and delegate are read before the properties so the tracker has them when
      // properties are added.
      handleDoctype(page, macroBodyDoc);

      handleDelegateDocument(macroBodyDoc, page);

      return handleProperties(page, macroBodyDoc);
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Page {} is not a projectdoc document.",
            PageUtils.toReferenceString(page));
      }
    }
    return false;
  }

  private void handleDoctype(@Nullable final Page page,
      final Element macroBodyDoc)
  {
    final Element rootElement =
        macroBodyDoc.select(CSSQUERY_DOCTYPE_PARAMETER).first();
    if (rootElement != null)
    {
      final String doctype = rootElement.html();
      if (StringUtils.isNotBlank(doctype))
      {
        tracker.setDoctype(doctype);
        return;
      }
    }

    // Reaching this point means no usable doctype was found; it is only logged, and parsing goes
    // on without a doctype.
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Cannot read doctype from Document Properties Marker Macro. {}"
              + " found "
              + (rootElement == null ? "no " : "")
              + "XML element. Doctype parameter is blank."
              + " Probably the page is not a projectdoc document."
              + " Otherwise the doctype for {} is required to be provided"
              + " as document property:\n{}",
          new Object[] {
              CSSQUERY_DOCTYPE_PARAMETER, PageUtils.toReferenceString(page),
              rootElement != null ? rootElement.html() : "<null>"
          });
    }
  }

  private void handleDelegateDocument(final Element macroBodyDoc,
      final @Nullable Page page)
  {
    // Delegates are only resolved relative to a page; without one the parameter is ignored.
    if (page != null)
    {
      final Element rootElement =
          macroBodyDoc.select(CSSQUERY_DELEGATE_TITLE).first();
      if (rootElement != null)
      {
        final String pageReferenceString = rootElement.html();
        if (StringUtils.isNotBlank(pageReferenceString))
        {
          final PageReferenceTitle ref =
              PageReferenceTitle.fromString(page, pageReferenceString);
          final PropertiesDocument delegate =
              documentService.fetchDocument(ref);
          // If the delegate document cannot be fetched, no delegate is set and no error is raised.
          if (delegate != null)
          {
            tracker.setDelegate(delegate.getProjectdocDocument());
          }
        }
      }
    }
  }

  private boolean handleProperties(@Nullable final Page page,
      final Element macroBodyDoc) throws IOException
  {
    // The returned position counts the rows read from the marker table, so 0 means nothing was
    // read, either because no table matched or because every row was skipped.
    final int nextPosition = handleMarkerProperties(macroBodyDoc);

    if (page != null)
    {
      // A positive position proves the marker table held properties, so supplier and attached
      // properties are always appended after them and the page counts as a projectdoc document.
      if (nextPosition > 0)
      {
        handleAdditionalProperties(page, macroBodyDoc, nextPosition);
        return true;
      }
      else
      {
        // With no marker rows the page still counts as a projectdoc document while the marker
        // macro is present, and its supplied and attached properties start at position 0.
        final boolean hasMacro = hasDocumentPropertiesMarkerMacro(macroBodyDoc);
        if (hasMacro)
        {
          handleAdditionalProperties(page, macroBodyDoc, nextPosition);
        }
        return hasMacro;
      }
    }
    // Without a page, supplier and attachment handling is skipped entirely, because both need the
    // page, and only marker rows decide the result.
    return nextPosition > 0;
  }

  private int handleAdditionalProperties(final Page page,
      final Element macroBodyDoc, final int position) throws IOException
  {
    // Supplier tables go first so that attached properties get positions after them; the order of
    // calls fixes the order of properties.
    final int nextPosition =
        handleSupplierProperties(page, position, macroBodyDoc);
    handleAttachedProperties(nextPosition, macroBodyDoc);
    return nextPosition;
  }

  private boolean hasDocumentPropertiesMarkerMacro(final Element macroBodyDoc)
  {
    final Element macroElement =
        macroBodyDoc.select(CSSQUERY_DPMMACRO).first();
    return macroElement != null;
  }

  private int handleMarkerProperties(final Element macroBodyDoc)
      throws IOException
  {
    // The regular table layout is tried first, then a draft table with the confluenceTable class,
    // then a table placed directly in the rich-text body; if none matches, no marker properties
    // are read and position 0 is returned.
    Element rootElement = macroBodyDoc.select(CSSQUERY_TBODY).first();

    if (rootElement == null)
    {
      rootElement = macroBodyDoc.select(CSSQUERY_DRAFT_TBODY).first();
      if (rootElement == null)
      {
        rootElement = macroBodyDoc.select(CSSQUERY_TBODY_NO_DIV).first();
        if (rootElement == null)
        {
          return 0;
        }
      }
    }

    final Elements rowElements = fetchRows(rootElement);
    if (!rowElements.isEmpty())
    {
      final int nextPosition = loadDocumentPropertiesFromTableRows(0, rowElements);
      return nextPosition;
    }
    return 0;
  }

  private int handleSupplierProperties(final Page page,
      final int nextPosition, final Element macroBodyDoc) throws IOException
  {
    // Positions run on across every supplier table and then into the document-supplied properties,
    // so that two tables never reuse the same position.
    int positionTracker = nextPosition;
    final Elements tableRootElements =
        macroBodyDoc.select(CSSQUERY_SUPPLIER_TABLE_BODY);

    // Elements.select returns an empty list when nothing matches, so the loop simply does not run
    // on a page without supplier tables.
    if (tableRootElements != null)
    {
      for (final Element rootElement : tableRootElements)
      {
        final Elements rowElements = fetchRows(rootElement);
        if (!rowElements.isEmpty())
        {
          positionTracker = loadDocumentPropertiesFromTableRows(positionTracker, rowElements);
        }
      }
    }

    final SupplyPropertiesParserHelper documentsSupply =
        SupplyPropertiesParserHelper.byTracker(spaceAdminCenter, tracker,
            documentService, renderer);

    positionTracker =
        documentsSupply.handleSuppliedByDocuments(i18n, page, macroBodyDoc,
            positionTracker);

    return positionTracker;
  }

  private void handleAttachedProperties(final int position,
      final Element macroBodyDoc)
  {
    int nextPosition = position;
    final Elements rootElements =
        macroBodyDoc.select(CSSQUERY_SUPPLIED_ATTACHMENTS_MACRO);
    if (!rootElements.isEmpty())
    {
      final AttachmentParserFactory factory =
          new AttachmentParserFactory(tracker,
              documentService.getAttachmentManager());

      for (final Element rootElement : rootElements)
      {
        final String attachmentFileName =
            fetchAttachmentFileName(rootElement);
        if (attachmentFileName == null)
        {
          continue;
        }

        // Attachments are always looked up on the page being parsed, never on a delegate or
        // supplier document.
        final long attachmentPageId = pageId;

        // The marker property is recorded before the attachment is fetched, so it appears even
        // when the attachment is missing, deleted or unreadable.
        final String markerPropertyName =
            AttachedDocumentPropertiesUtils.createMarkerPropertyName(attachmentFileName);
        // The marker takes the current position and the attachment's own properties start from the
        // next one. For example, with position 5 the marker gets 5 and parsing starts at 6.
        // nextPosition is not advanced by the attachment's properties, so a second attachment's
        // marker may share positions with the first attachment's properties.
        tracker.property(markerPropertyName, "true", "", nextPosition++,
            DocumentPropertyValueType.PLAIN_LITERAL, true);

        final Attachment attachment =
            documentService.getAttachment(attachmentPageId,
                attachmentFileName);
        if (attachment != null && !attachment.isDeleted())
        {
          try
          {
            factory.parseFromAttachment(nextPosition, attachment);
          }
          catch (final FileNotFoundException | UnknownContentTypeException e)
          {
            if (LOG.isWarnEnabled())
            {
              LOG.warn("Cannot fetch attachment: {}", e.getMessage());
            }
          }
        }
        else
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Cannot find attachment '{}'.", attachmentFileName);
          }
        }
      }
    }
  }

  private String fetchAttachmentFileName(final Element macroElement)
  {
    final Element parameterElementContent =
        macroElement.select(CSSQUERY_ATTACHMENT_NAME).first();
    if (parameterElementContent != null)
    {
      final String attachmentId = parameterElementContent.text();
      if (StringUtils.isNotBlank(attachmentId))
      {
        return attachmentId;
      }
    }
    return null;
  }

  private Elements fetchRows(final Element rootElement)
  {
    return JSoupUtils.getChildElementsByTag(rootElement, "tr");
  }

  /**
   * Only rows with exactly one th and at least one td are read; rows without a header or with
   * several headers are skipped without taking a position. The first td holds the value and an
   * optional second td holds the controls.
   */
  private int loadDocumentPropertiesFromTableRows(final int positionStart, final Elements rowElements) throws IOException
  {
    int nextPosition = positionStart;
    // The system property is read again for every row, so a change takes effect mid-table.
    final ProjectdocSystemProperties systemProperties =
        new ProjectdocSystemProperties();

    for (final Element rowElement : rowElements)
    {
      final Elements ths = JSoupUtils.getChildElementsByTag(rowElement, "th");
      if (ths.size() != 1)
      {
        continue;
      }
      final Elements tds = JSoupUtils.getChildElementsByTag(rowElement, "td");
      if (tds.isEmpty())
      {
        continue;
      }

      final Element nameElement = ths.get(0);
      final Element valueElement = tds.get(0);
      final Element controlElement = tds.size() > 1 ? tds.get(1) : null;

      final String name = disblocker.getInnerHtmlText(nameElement);

      // A blank name skips the row without using a position.
      if (StringUtils.isBlank(name))
      {
        continue;
      }

      final String controlsString =
          controlElement != null ? normalizeControls(controlElement.html())
              : null;
      boolean removeToplevelBlocks;
      final boolean preventDisblock =
          systemProperties.getValueAsBoolean("de.cytetix.projectdoc.prevent-disblocking-property-values");
      // Top-level blocks are stripped from values unless the row carries the is-block control or
      // the system property turns disblocking off.
      if (!preventDisblock)
      {
        final PropertyControls controls =
            new PropertyControls(controlsString);
        removeToplevelBlocks = !controls.hasControl("is-block");
      }
      else
      {
        removeToplevelBlocks = false;
      }

      final String value =
          CdataWorkaround.decodeFragment(disblocker.getPropertyTableCellInnerHtml(
              valueElement, removeToplevelBlocks));
      final DocumentPropertyValueType valueType =
          DocumentPropertyValueType.from(value);
      // Only rows that are actually stored advance the position, so positions stay dense.
      tracker.propertyFromHtml(name, value, controlsString, nextPosition++,
          valueType, true);
    }
    return nextPosition;
  }

  /**
   * Blank controls and a cell holding only a non-breaking-space entity both count as no controls
   * and return null.
   */
  private static String normalizeControls(final String controls)
  {
    if (StringUtils.isBlank(controls))
    {
      return null;
    }

    final String trimmed = Utils.trim(controls);
    if ("&nbsp;".equals(trimmed))
    {
      return null;
    }
    return trimmed;
  }
}
