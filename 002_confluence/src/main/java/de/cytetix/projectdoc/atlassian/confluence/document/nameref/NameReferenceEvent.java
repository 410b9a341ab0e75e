/*
 * Carries one PropertiesDocument and a mode (create, update or delete) for name reference
 * processing, together with its source and the user. Instances come only from the nested builder,
 * which records the user authenticated on the creating thread. The AsynchronousPreferred marker
 * lets the event publisher deliver it asynchronously. fetchDocument returns the carried document,
 * or else loads the page by its stored ID and builds the properties document anew.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.AsynchronousPreferred;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.events.ProjectdocEvent;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import javax.annotation.Nullable;

/**
 * An event to update all documents with an indirect name reference that
 * reference a document where a name has changed.
 */
@AsynchronousPreferred
public class NameReferenceEvent extends ProjectdocEvent {

  /** The serial version id. */
  private static final long serialVersionUID = 1L;

  /**
   * Copied from the document in the constructor, so the builder's document must not be null.
   */
  private final long documentId;

  private final PropertiesDocument document;

  private final NameReferenceUpdateMode mode;

  protected NameReferenceEvent(final EventBuilder builder) {
    super(builder);
    this.document = builder.document;
    this.documentId = document.getDocumentId();
    this.mode = builder.mode;
  }

  @Nullable
  public PropertiesDocument fetchDocument(
      final SpaceAdminCenter spaceAdminCenter, final PageManager pageManager,
      final ProjectdocDocumentService documentService) {
    // The carried document is returned as is, without reloading the page.
    if (document != null) {
      return document;
    }

    // Returns null when the page is gone or no projectdoc document can be built for it.
    final Page page = pageManager.getPage(documentId);
    if (page != null) {
      // A conversion context made from the page is used to load the projectdoc properties, which
      // are then paired with that Confluence document.
      final ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(page);
      final ConversionContext conversionContext =
          confluenceDocument.createContext();
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);
      final ProjectdocDocument projectdocDocument =
          documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
              loadContext);
      if (projectdocDocument != null) {
        return new PropertiesDocument(confluenceDocument, projectdocDocument);
      }
    }

    return null;
  }

  public static class EventBuilder extends ProjectdocEventBuilder {

    private PropertiesDocument document;

    private NameReferenceUpdateMode mode;

    /**
     * Private, so builders are made only through the factory methods, which always record a source
     * and the current user.
     */
    private EventBuilder(final Object source,
        final ConfluenceUser confluenceUser) {
      super(source, confluenceUser);
    }

    /**
     * The three factory methods differ only in the mode they pass to the builder.
     */
    public static NameReferenceEvent createCreateMode(final Object source,
        final PropertiesDocument document) {
      return a(source, document, NameReferenceUpdateMode.CREATE).build();
    }

    public static NameReferenceEvent createUpdateMode(final Object source,
        final PropertiesDocument document) {
      return a(source, document, NameReferenceUpdateMode.UPDATE).build();
    }

    public static NameReferenceEvent createDeleteMode(final Object source,
        final PropertiesDocument document) {
      return a(source, document, NameReferenceUpdateMode.DELETE).build();
    }

    public static EventBuilder a(final Object source,
        final PropertiesDocument document,
        final NameReferenceUpdateMode mode) {
      // The user is captured when the event is created, so a handler running on another thread
      // still sees the user who triggered it.
      final EventBuilder builder =
          new EventBuilder(source, AuthenticatedUserThreadLocal.get());
      builder.document = document;
      builder.mode = mode;
      return builder;
    }

    @Override
    public NameReferenceEvent build() {
      return new NameReferenceEvent(this);
    }
  }

  public PropertiesDocument getDocument() {
    return document;
  }

  public NameReferenceUpdateMode getMode() {
    return mode;
  }

}
