/*
 * Carries the target space key, parent page ID, page title and blueprint metadata for creating a
 * page, bound by JAXB as a root element named "creation". The three strings are XML attributes and
 * the blueprint is a nested element. One constructor derives the space key and parent ID from a
 * parent page and delegates to the other.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.model;

import com.atlassian.confluence.pages.Page;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains the space key and parent page ID for creating pages via blueprint
 * data.
 */
@XmlRootElement(name = "creation")
@XmlAccessorType(XmlAccessType.FIELD)
public class PageCreationBaseData {
  /**
   * Field-level access means JAXB reads and writes these fields directly, not through the getters
   * and setters.
   */
  @XmlAttribute
  private String spaceKey;
  @XmlAttribute
  private String parentPageId;
  @XmlAttribute
  private String pageTitle;
  /**
   * Mapped as an element since it is a complex type; its own fields carry attribute
   * annotations.
   */
  @XmlElement
  private BlueprintMetadata blueprint;

  /**
   * Needed by JAXB to create instances while unmarshalling.
   */
  @SuppressWarnings("unused")
  public PageCreationBaseData() {
    // for JAXB
  }

  /**
   * Takes the title first, while the four-argument constructor it delegates to takes the space key
   * first.
   */
  public PageCreationBaseData(final String pageTitle, final Page parentPage,
      final BlueprintMetadata blueprint) {
    // A null parent page gives empty strings for both the space key and the parent ID, not nulls;
    // otherwise a page ID such as 12345 becomes the string "12345".
    this(parentPage != null ? parentPage.getSpaceKey() : "", pageTitle,
        parentPage != null ? String.valueOf(parentPage.getId()) : "", blueprint);
  }

  /**
   * Values are stored as given; nothing is checked here.
   */
  public PageCreationBaseData(final String spaceKey, final String pageTitle,
      final String parentPageId, final BlueprintMetadata blueprint) {
    this.spaceKey = spaceKey;
    this.parentPageId = parentPageId;
    this.pageTitle = pageTitle;
    this.blueprint = blueprint;
  }

  public String getSpaceKey() {
    return spaceKey;
  }

  public void setSpaceKey(String spaceKey) {
    this.spaceKey = spaceKey;
  }

  public String getParentPageId() {
    return parentPageId;
  }

  public void setParentPageId(String parentPageId) {
    this.parentPageId = parentPageId;
  }

  public String getPageTitle() {
    return pageTitle;
  }

  public void setPageTitle(String pageTitle) {
    this.pageTitle = pageTitle;
  }

  public BlueprintMetadata getBlueprint() {
    return blueprint;
  }

  public void setBlueprint(BlueprintMetadata blueprint) {
    this.blueprint = blueprint;
  }
}
