package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A resource bean to administer the settings for the persistence layer.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Configuration
{
  // ********************************** Fields **********************************

  /**
   * The delay for each page when copying a page tree.
   */
  @XmlElement(name = "copy-tree-offset-per-page")
  private long copyTreeOffsetPerPage;

  /**
   * Serialized under the hyphenated XML and JSON name, not the field name.
   */
  @XmlElement(name="persistence-mode")
  private String persistenceMode;

  // ********************************* Methods **********************************

  // --------------------------- Getters and Setters ---------------------------

  public long getCopyTreeOffsetPerPage()
  {
    return copyTreeOffsetPerPage;
  }


  /**
   * This is a long value, so a client value outside the long range cannot be bound.
   */
  public void setCopyTreeOffsetPerPage(long copyTreeOffsetPerPage)
  {
    this.copyTreeOffsetPerPage = copyTreeOffsetPerPage;
  }

  // ---

  public String getPersistenceMode()
  {
    return persistenceMode;
  }


  public void setPersistenceMode(String persistenceMode)
  {
    this.persistenceMode = persistenceMode;
  }
}
