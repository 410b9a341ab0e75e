/*
 * Records the outcome of one operation on a document: its id, a status code, a message and,
 * optionally, the property or section input that the operation concerned. The two richer
 * constructors delegate to the three-argument one and then set one of property or section, so
 * instances built that way carry at most one of the two. StatusModel reads getDocumentId to build
 * its comma-separated id lists.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model.status;

import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionInputModel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Provides details of which operation on which section of a page was successful
 * or failed.
 */
@XmlRootElement
@SuppressFBWarnings("URF_UNREAD_FIELD")
public class ResourceModificationLogModel
{
  // **************************************** Fields **************************

  @XmlElement(name = "document-id")
  private Long documentId;

  /**
   * Holds whatever code the caller passes; PatchResponseBuilder uses HTTP codes such as 200.
   */
  @XmlElement
  private Integer code;

  @XmlElement
  private String message;

  @XmlElement
  private PropertyInputModel property;

  @XmlElement
  private SectionInputModel section;

  // **************************************** Code ****************************

  // ********************************** Initializer ***************************

  public ResourceModificationLogModel()
  {
    // default.
  }


  public ResourceModificationLogModel(Long documentId, Integer code,
      String message, PropertyInputModel property)
  {
    // The shared fields are set first; this constructor then adds only the property, leaving
    // section null.
    this(documentId, code, message);

    this.property = property;
  }

  public ResourceModificationLogModel(Long documentId, Integer code,
      String message, SectionInputModel section)
  {
    this(documentId, code, message);

    this.section = section;
  }

  public ResourceModificationLogModel(Long documentId, Integer code,
      String message)
  {
    this.documentId = documentId;
    this.code = code;
    this.message = message;
  }

  // ***************************** Accessors / Mutators ***********************

  public Long getDocumentId()
  {
    // May be null, and StatusModel then appends the text "null" to its id list.
    return documentId;
  }
}
