package de.cytetix.projectdoc.extension.webapi.rest.model;

import com.atlassian.confluence.pages.Page;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes a page listed in a health report: its identifier, space, title and
 * address.
 */
@XmlRootElement(name = "page")
@XmlAccessorType(XmlAccessType.FIELD)
public class PageDescriptor implements Serializable
{
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  @XmlAttribute
  private long id;

  @XmlAttribute(name = "space-key")
  private String spaceKey;

  @XmlAttribute
  private String title;

  /**
   * The page's address: the base URL followed by the page's URL path.
   */
  @XmlAttribute
  private String url;

  // ****************************** Initializer *******************************

  public PageDescriptor()
  {
    // nothing to do.
  }

  public PageDescriptor(final String baseUrl, final Page page)
  {
    this.id = page.getId();
    this.spaceKey = page.getSpaceKey();
    this.title = page.getTitle();
    this.url = baseUrl + page.getUrlPath();
  }
}
