/*
 * Turns one wrapped ConfluenceDocument into a ProjectdocDocument, and does so only when parse is
 * called. parse creates a DocumentPropertyFetcher and a new ConfluenceDocumentParserHelper, which
 * reads the marker macro tables, doctype and delegate into the caller's PropertyTracker. For a
 * projectdoc page it takes a temporary copy from the tracker and adds artificial properties. If
 * that succeeds, it clears the tracker, refills it with re-rendered properties and calls
 * createDocument. Any exception inside the try block aborts the tracker and yields null. The
 * accessors delegate to the wrapped document.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.google.common.base.Preconditions;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial.ArtificialPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses an individual document and creates the <em>projectdoc document</em>
 * representation.
 */
public class ConfluenceProjectdocDocumentParser
    implements ConfluenceProjectdocDocumentProcessor
{
  // ******************************** Fields **********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(ConfluenceProjectdocDocumentParser.class);

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final I18nService i18nService;

  private final ConfluenceDocument confluenceDocument;

  private final ProjectdocDocumentService documentService;

  private final XhtmlContentHandler xhtmlContent;

  /**
   * When true, isTemporary reports true even for a saved, non-preview page.
   */
  private final boolean keepInMemory;

  private final FragmentRenderer renderer;

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   * 
   * @param spaceAdminCenter the access to space configuration.
   * @param spaceManager provides access to spaces.
   * @param pageManager provides access to pages.
   * @param attachmentManager provides access to attachments.
   * @param i18nService provider for {@link I18NBean} instances.
   * @param confluenceDocument the document to parse.
   * @param documentService the service to fetch other documents from.
   * @param renderer the service to create renderer representations.
   * @param xhtmlContent the helper to read the content into strings
   * @param keepInMemory marks the document as temporary with
   *          <code>true</code>.
   */
  public ConfluenceProjectdocDocumentParser(
      SpaceAdminCenter spaceAdminCenter, SpaceManager spaceManager,
      PageManager pageManager, AttachmentManager attachmentManager,
      I18nService i18nService, ConfluenceDocument confluenceDocument,
      ProjectdocDocumentService documentService,
      FragmentRenderer renderer, XhtmlContentHandler xhtmlContent,
      boolean keepInMemory)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.i18nService = i18nService;
    // Rejects null at construction with a NullPointerException, so every accessor can dereference
    // the document without a check.
    this.confluenceDocument =
        Preconditions.checkNotNull(confluenceDocument);
    this.documentService = documentService;
    this.renderer = renderer;
    this.xhtmlContent = xhtmlContent;
    this.keepInMemory = keepInMemory;
  }

  // **************************** Instance Methods ****************************

  @Override
  public long getDocumentId()
  {
    return confluenceDocument.getId();
  }

  @Override
  public int getDocumentVersion()
  {
    // Falls back to 0 when the document has no page, which the interface defines as an unknown
    // version.
    Page page = confluenceDocument.getPage();
    if (page != null)
    {
      return page.getVersion();
    }
    return 0;
  }

  @Override
  public String getDisplayTitle()
  {
    return confluenceDocument.getDisplayTitle();
  }

  @Override
  public ConfluenceDocument getDocument()
  {
    return confluenceDocument;
  }

  @Override
  public boolean isDraft()
  {
    return confluenceDocument.isDraft();
  }

  @Override
  public boolean isPreview()
  {
    return confluenceDocument.isPreview();
  }

  @Override
  public String getSpaceKey()
  {
    return confluenceDocument.getSpaceKey();
  }

  @Override
  public boolean isTemporary()
  {
    // Reports false only when all three flags are false, for example a stored page parsed with
    // keepInMemory false that is neither a draft nor a preview.
    return keepInMemory || isDraft() || isPreview();
  }

  @Override
  @Nullable
  public ProjectdocDocument parse(final PropertyTracker tracker,
      ConversionContext conversionContext)
  {
    // Wraps the plain rendering context so that both overloads share the load-context
    // implementation.
    PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);

    return parse(tracker, loadContext);
  }

  @Override
  @Nullable
  public ProjectdocDocument parse(final PropertyTracker tracker,
      final PropertiesLoadContext loadContext)
  {
    // A new fetcher and helper are built on every call because the helper keeps per-document
    // state. The helper gets the document id, which it uses to look up attachments named by the
    // supply-by-attachment macro.
    final DocumentPropertyFetcher fetcher =
        new DocumentPropertyFetcher(spaceAdminCenter, documentService,
            spaceManager, pageManager, attachmentManager);

    final I18NBean i18n = i18nService.createI18n();
    final ConfluenceDocumentParserHelper helper =
        new ConfluenceDocumentParserHelper(spaceAdminCenter, i18n,
            confluenceDocument.getId(), tracker, fetcher, renderer);

    // The guard keeps getContent().length() from being evaluated unless performance debug logging
    // is enabled.
    if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled())
    {
      ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG
          .debug("Parsing request time document with JSoup (CDATA):"
              + " {} characters", confluenceDocument.getContent().length());
    }

    // This read happens before the try block, so an exception it throws reaches the caller without
    // aborting the tracker.
    final Element root = confluenceDocument.getContentAsElement();
    try
    {
      if (root != null)
      {
        final Page page = confluenceDocument.getPage();
        if (page != null)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Parsing document " + PageUtils.toReferenceString(page)
                + " ...");
          }
          // Returns true only when the marker macro is present and its properties were handled. By
          // this point the tracker already holds the raw table properties and any doctype and
          // delegate.
          final boolean isProjectdocDocument = helper.parse(root, page);
          if (isProjectdocDocument)
          {
            // If the tracker yields no copy, control falls through to return null without calling
            // abort.
            final ProjectdocDocument document =
                tracker.createTemporaryDocumentCopy();
            if (document != null)
            {
              final boolean isPreview = isPreview();
              document.setPreview(isPreview);

              final ProjectdocDocument delegate;
              delegate = tracker.getDelegate();
              // The delegate comes from the helper's lookup of the delegate-document parameter and
              // is null when that parameter is absent or not found.
              document.setDelegate(delegate);

              if (LOG.isDebugEnabled())
              {
                LOG.debug("Loading artificial properties for "
                    + PageUtils.toReferenceString(page) + " parsing ...");
              }

              final ArtificialPropertiesProvider provider =
                  new ArtificialPropertiesProvider(spaceManager, pageManager,
                      i18nService, confluenceDocument, documentService,
                      xhtmlContent, spaceAdminCenter);
              
              // Only on success is the tracker rebuilt. Otherwise the copy is returned as it is
              // and createDocument is never called.
              if (provider.addArtificialProperties(document, loadContext))
              {
                // set doctype
                if (StringUtils.isBlank(tracker.getDoctype())) 
                {
                    // The doctype from the marker macro takes priority; the copy's doctype is used
                    // only when the macro supplied a blank one.
                    tracker.setDoctype(document.getDoctype());
                }
                
                // Clearing first makes the loop below replace the tracked properties with the
                // copy's full list, artificial ones included, instead of adding a second entry for
                // each.
                tracker.clearProperties();
                
                // Positions restart at 0 and advance only for properties with non-blank names. For
                // example, names "A", "" and "B" get positions 0 and 1.
                int position = 0;

                // The base context of the load context drives the re-rendering of each property
                // below.
                final ConversionContext conversionContext =
                    loadContext.getBaseContext();
                if (LOG.isDebugEnabled())
                {
                  LOG.debug("Rendering properties for document"
                      + PageUtils.toReferenceString(page)
                      + " for parsing ...");
                }
                for (final DocumentProperty property : document.getProperties())
                {
                  final String name = property.getName();

                  if (StringUtils.isBlank(name))
                  {
                    continue;
                  }

                  // re-render each property before passing it to the tracker
                  property.rerenderAndSet(conversionContext, renderer);
                  tracker.property(property, position++);
                }
                
                // This is called only after the tracker holds the complete re-rendered list.
                tracker.createDocument();
              }

              // The caller receives the temporary copy, not anything createDocument builds inside
              // the tracker.
              return document;
            }
          }
        }
      }
      return null;
    }
    catch (Exception e)
    {
      // At debug level the whole page body goes into the message and the stack trace is logged. At
      // warn level only the exception message and class name appear.
      if (LOG.isDebugEnabled())
      {
        final String bodyText = confluenceDocument.getContent();

        final String message =
            i18n.getText("projectdoc.query.error.cannotParseConfluencePageBody",
                new String[] {
                    confluenceDocument.getId() + ":"
                        + confluenceDocument.getDisplayTitle(), bodyText
                });

        LOG.debug(message, e);
      }
      else if (LOG.isWarnEnabled())
      {
        final String message =
            i18n.getText("projectdoc.query.error.cannotParseConfluencePage",
                new String[] {
                    confluenceDocument.getId() + ":"
                        + confluenceDocument.getDisplayTitle(),
                    e.getMessage(), getClass().getName()
                });

        LOG.warn(message);
      }
      // Aborting tells the tracker that this parse failed, and the method then returns null, as it
      // does for a page that is not a projectdoc document.
      tracker.abort();
      return null;
    }
  }
}
