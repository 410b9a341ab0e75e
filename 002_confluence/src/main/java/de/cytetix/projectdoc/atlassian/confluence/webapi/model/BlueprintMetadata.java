/*
 * Holds three identifiers, a content blueprint ID and two module complete keys, that travel with a
 * page creation request; JAXB maps each field to an XML attribute and the accessors expose them as
 * a plain bean.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The meta data for adding the create page event to pages created by blueprints.
 */
public class BlueprintMetadata {
  @XmlAttribute
  private String contentBlueprintId;
  @XmlAttribute
  private String blueprintModuleCompleteKey;
  @XmlAttribute
  private String itemModuleCompleteKey;

  /**
   * JAXB needs a no-argument constructor to create the object before it fills the fields while
   * unmarshalling.
   */
  @SuppressWarnings("unused")
  public BlueprintMetadata() {
    // required for JAXB
  }

  /**
   * The first argument is stored as contentBlueprintId; all values are stored as given, nulls
   * included.
   */
  public BlueprintMetadata(final String blueprintId,
      final String blueprintModuleCompleteKey, String itemModuleCompleteKey) {
    this.contentBlueprintId = blueprintId;
    this.blueprintModuleCompleteKey = blueprintModuleCompleteKey;
    this.itemModuleCompleteKey = itemModuleCompleteKey;
  }

  public String getContentBlueprintId() {
    return contentBlueprintId;
  }

  public void setContentBlueprintId(final String contentBlueprintId) {
    this.contentBlueprintId = contentBlueprintId;
  }

  public String getBlueprintModuleCompleteKey() {
    return blueprintModuleCompleteKey;
  }

  public void setBlueprintModuleCompleteKey(String blueprintModuleCompleteKey) {
    this.blueprintModuleCompleteKey = blueprintModuleCompleteKey;
  }

  public String getItemModuleCompleteKey() {
    return itemModuleCompleteKey;
  }

  public void setItemModuleCompleteKey(String itemModuleCompleteKey) {
    this.itemModuleCompleteKey = itemModuleCompleteKey;
  }
}
