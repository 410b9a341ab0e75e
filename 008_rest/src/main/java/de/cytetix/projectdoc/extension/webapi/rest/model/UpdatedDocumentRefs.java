/*
 * Collects the outcome of a batch of document reference changes in four lists under a refs root:
 * ids of created and patched documents, and textual reports for failed creations and failed
 * patches. Each add method appends in call order and keeps duplicates. The lists start empty and
 * are never replaced.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The resource links to response with for modified references.
 */
@XmlRootElement(name = "refs")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdatedDocumentRefs
{
  // ********************************* Fields *********************************

  @XmlElement(name = "created")
  private final List<Long> created = new ArrayList<>(128);

  /**
   * Failure reports are free text, unlike the success lists, which hold ids.
   */
  @XmlElement(name = "creation-failed")
  private final List<String> creationFailed = new ArrayList<>(128);

  @XmlElement(name = "patched")
  private final List<Long> patched = new ArrayList<>(128);

  @XmlElement(name = "patch-failed")
  private final List<String> patchFailed = new ArrayList<>(128);

  // ************************************ Code ********************************

  public void addCreated(Long id)
  {
    // A null id is appended as-is.
    this.created.add(id);
  }

  public void addCreationFailed(String report)
  {
    this.creationFailed.add(report);
  }

  public void addPatched(Long id)
  {
    this.patched.add(id);
  }

  public void addPatchFailed(String report)
  {
    this.patchFailed.add(report);
  }
}
