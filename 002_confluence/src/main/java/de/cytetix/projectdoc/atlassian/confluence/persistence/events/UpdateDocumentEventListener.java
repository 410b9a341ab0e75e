/*
 * Handles UpdateDocumentEvent inside a transaction: it reloads the page by the event document's
 * Confluence ID and, if that page still holds a projectdoc document, rewrites it through the
 * document store using a conversion context flagged as update mode. The listener subscribes itself
 * to the event publisher when constructed and unsubscribes when Spring destroys the bean. The
 * static setUpdateMode and isUpdateMode pair stores the flag as a property on the conversion
 * context and reads it back, so other code can check whether a context was created for such an
 * update.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence.events;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentStore;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class UpdateDocumentEventListener implements DisposableBean
{
  // ********************************* Fields *********************************

  // ---> Constants <---------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(UpdateDocumentEventListener.class);

  // ---> Members <-----------------------------------------------------------

  // --- construction --------------------------------------------------------

  private final EventPublisher eventPublisher;
  private final ProjectdocDocumentStore documentStore;
  private final SpaceAdminCenter spaceAdminCenter;
  private final ProjectdocDocumentService documentService;
  private final PageManager pageManager;
  private final TransactionTemplate transactionTemplate;

  // ****************************** Initialization ****************************

  public UpdateDocumentEventListener(final EventPublisher eventPublisher,
      final ProjectdocDocumentStore documentStore,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PageManager pageManager,
      final TransactionTemplate transactionTemplate)
  {
    this.eventPublisher = eventPublisher;
    this.documentStore = documentStore;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.pageManager = pageManager;
    this.transactionTemplate = transactionTemplate;

    // Registering in the constructor makes the listener active as soon as the bean exists; destroy
    // undoes this so the publisher stops calling a disposed bean.
    eventPublisher.register(this);
  }

  // ********************************* Methods ********************************

  @Override
  public void destroy() throws Exception
  {
    eventPublisher.unregister(this);
  }

  @EventListener
  public void updateEvent(final UpdateDocumentEvent event)
  {
    // The event's document supplies both the ID to look up and the data passed to rewriteDocument,
    // while the page itself is fetched fresh.
    final ProjectdocDocument document = event.getDocument();

    final long documentId = document.getConfluenceDocumentId();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Updating document with ID {} asynchronously.", documentId);
    }

    // The lookup and the rewrite run in one transaction; the callback returns null because execute
    // expects a result and none is needed.
    transactionTemplate.execute(() -> {
      final ConfluenceDocument confluenceDocument =
          fetchConfluenceDocument(documentId);
      if (confluenceDocument != null)
      {
        // Pages that no longer hold a projectdoc document are skipped without logging.
        if (documentService.hasProjectdocDocument(spaceAdminCenter,
            confluenceDocument))
        {
          final ConversionContext conversionContext =
              confluenceDocument.createContext();
          // The context is marked before the rewrite so that isUpdateMode returns true for it
          // while the rewrite runs.
          setUpdateMode(conversionContext);
          documentStore.rewriteDocument(spaceAdminCenter, documentService,
              document, confluenceDocument,
              conversionContext);
        }
      }
      else
      {
        LOG.warn(
            "Cannot update document with ID {} since page cannot be found.",
            documentId);
      }
      return null;
    });
  }

  /**
   * Stores Boolean.TRUE under this class's name as the property key, which is the same key
   * isUpdateMode reads.
   */
  public static void setUpdateMode(final ConversionContext conversionContext)
  {
    conversionContext.setProperty(UpdateDocumentEventListener.class.getName(),
        Boolean.TRUE);
  }

  /**
   * Returns true only when the property equals Boolean.TRUE. An unmarked context gets null from
   * getProperty and so returns false; a null context logs a warning with a stack trace and also
   * returns false.
   */
  public static boolean isUpdateMode(
      final ConversionContext conversionContext)
  {
    if (conversionContext != null)
    {
      return Boolean.TRUE
          .equals(conversionContext.getProperty(
              UpdateDocumentEventListener.class.getName()));
    }
    else if (LOG.isWarnEnabled())
    {
      LOG.warn("Cannot set update mode on call stack\n{}",
          LoggingUtils.getCytetixStackTrace());
    }
    return false;
  }

  /**
   * Looks up pages only, through PageManager.getPage; a missing page yields null, which
   * updateEvent reports as a warning.
   */
  @Nullable
  private ConfluenceDocument fetchConfluenceDocument(final long pageId)
  {
    final Page page = pageManager.getPage(pageId);
    if (page != null)
    {
      return new PageConfluenceDocument(page);
    }
    else
    {
      return null;
    }
  }
}
