/*
 * Output model for a page of documents: it wraps a sublist of the given documents as DocumentModel
 * entries and records paging attributes, a combined tag and the latest modification date.
 * Rendering mode and expand types come from the optional ref query, and each document gets its own
 * conversion context and renderer. The id-list attribute holds either the ref query's ids or every
 * given document id, and the pick methods expose the first, second and previous document ids.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameFilter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.extension.webapi.rest.docs.ContentAttachedPropertiesDocument;
import de.cytetix.projectdoc.extension.webapi.rest.docs.DocumentProcessor;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandTypes;
import de.cytetix.projectdoc.extension.webapi.rest.types.ResourceMode;
import de.cytetix.projectdoc.extension.webapi.rest.types.RevisionTagUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.ws.rs.core.EntityTag;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

/**
 * The resource capturing the details of a list of documents.
 *
 */
@XmlRootElement(name = "documents")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentsModel {
  /**
   * Paging values as passed by the caller; the list-only constructor uses the list size, start 0
   * and the list size as maximum.
   */
  @XmlAttribute
  private int size;

  @XmlAttribute(name = "start-index")
  private int startIndex;

  @XmlAttribute(name = "max-result")
  private int maxResult;

  @XmlAttribute(name = "id-list")
  private String idList;

  @XmlElement(name = "document")
  private List<DocumentModel> documents;

  /**
   * Id just before this page in the ref query's id list; stays null without a ref query or when
   * that position does not exist.
   */
  @XmlTransient
  private String prevId;

  @XmlTransient
  private Date lastModified;

  @XmlTransient
  private String tag;

  public DocumentsModel() {
    // needed for deserialization
  }

  public DocumentsModel(final XhtmlContentHandler xhtmlContent,
      final List<ContentAttachedPropertiesDocument> documents,
      final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter,
      final DocumentProcessor.RefQueryParameter refQueryParameter) {
    this(xhtmlContent, documents, selectedProperties, propertyNameFilter,
        refQueryParameter, documents.size(), 0, documents.size());
  }

  public DocumentsModel(final XhtmlContentHandler xhtmlContent,
      final List<ContentAttachedPropertiesDocument> documents,
      final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter,
      final DocumentProcessor.RefQueryParameter refQuery, final int size,
      final int startIndex, final int maxResult) {
    this.size = size;
    this.startIndex = startIndex;
    this.maxResult = maxResult;

    this.documents = new ArrayList<DocumentModel>(maxResult);
    // When maxResult equals the list length the whole list is used and startIndex is ignored;
    // otherwise startIndex + maxResult must not exceed the list length, since subList rejects that
    // range. Example: 10 documents, start 3, max 4 selects indices 3 to 6.
    final List<ContentAttachedPropertiesDocument> selectedDocuments = maxResult == documents
        .size() ? documents : documents.subList(startIndex,
            startIndex + maxResult);
    // Without a ref query, properties use NORMALIZED_RENDERED mode and the expand types are EMPTY.
    final ResourceMode mode = refQuery != null ? refQuery.mode
        : ResourceMode.NORMALIZED_RENDERED;
    final ExpandTypes expandTypes = refQuery != null ? refQuery.expandTypes
        : ExpandTypes.EMPTY;
    for (final ContentAttachedPropertiesDocument document : selectedDocuments) {
      final ConversionContext conversionContext = document.getDocument()
          .createContext();
      final SectionModel.Renderer renderer = new SectionModel.Renderer(
          xhtmlContent, conversionContext, mode);
      final DocumentModel documentModel = new DocumentModel(selectedProperties,
          propertyNameFilter, expandTypes, renderer, document);
      this.documents.add(documentModel);
      // The first call receives a null accumulated tag; later calls combine it with each
      // document's tag in page order.
      tag = RevisionTagUtils.createTag(tag, documentModel.getTag());
      final Date sourceDate = documentModel.getLastModified();
      // Keeps the latest modification date on the page; the first document initializes it.
      if (lastModified == null || lastModified.before(sourceDate)) {
        lastModified = sourceDate;
      }
    }

    if (refQuery != null && refQuery.idsAsString != null) {
      this.idList = refQuery.idsAsString;
      // The previous id sits one position before the ref query's start index and is set only when
      // that position exists, e.g. start 5 with at least 5 ids gives the id at index 4.
      final int prevId = refQuery.getStartIndex() - 1;
      if (prevId > -1 && prevId < refQuery.getIdCount()) {
        this.prevId = String.valueOf(refQuery.getId(prevId));
      }
    } else {
      // Without ref query ids, every given document is listed as comma-separated ids, not just the
      // page; the capacity assumes about 12 characters per id.
      final StringBuilder buffer = new StringBuilder(documents.size() * 12);

      for (final ContentAttachedPropertiesDocument document : documents) {
        buffer.append(document.getDocumentId()).append(',');
      }

      // Drops the trailing comma, e.g. "11,12," becomes "11,12"; an empty list leaves an empty
      // string.
      if (buffer.length() > 0) {
        buffer.setLength(buffer.length() - 1);
      }

      this.idList = buffer.toString();
    }
  }

  public List<DocumentModel> getDocuments() {
    return documents;
  }

  public int getSize() {
    return size;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getMaxResult() {
    return maxResult;
  }

  public String getIdList() {
    return idList;
  }

  public String getPrevId() {
    return prevId;
  }

  public String getTag() {
    return tag;
  }

  /**
   * @return the main document from the list, i.e. the first document.
   */
  public DocumentModel pickSelf() {
    if (!documents.isEmpty()) {
      return documents.get(0);
    }

    return null;
  }

  /**
   * Returns an empty string instead of null when the page has no documents.
   */
  public String pickSelfId() {
    final DocumentModel model = pickSelf();
    if (model != null) {
      return String.valueOf(model.getId());
    }
    return "";
  }

  /**
   * @return the next document from the list, i.e. the second document.
   */
  public DocumentModel pickNext() {
    if (documents.size() > 1) {
      return documents.get(1);
    }

    return null;
  }

  public String pickNextId() {
    final DocumentModel model = pickNext();
    if (model != null) {
      return String.valueOf(model.getId());
    }
    return "";
  }

  public String pickPrevId() {
    // A null, empty or whitespace-only prevId is reported as an empty string.
    if (StringUtils.isNotBlank(prevId)) {
      return prevId;
    }

    return "";
  }

  @CheckForNull
  public EntityTag createTag() {
    // Returns null while no tag has been computed, otherwise a weak entity tag.
    if (tag == null) {
      return null;
    }
    return new EntityTag(tag, true);
  }

  @SuppressFBWarnings("EI_EXPOSE_REP")
  public Date getLastModified() {
    return lastModified;
  }
}
