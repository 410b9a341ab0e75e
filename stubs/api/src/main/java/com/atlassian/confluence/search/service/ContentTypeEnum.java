/* Stand-in for Confluence's ContentTypeEnum (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.service;

/**
 * The content types a search can be restricted to.
 */
public enum ContentTypeEnum
{
  /**
   * Only PAGE exists in this stub; Confluence also has blog posts, comments and attachments.
   */
  PAGE("page");

  private final String representation;

  ContentTypeEnum(final String representation)
  {
    this.representation = representation;
  }

  /**
   * @return the value of the index field <code>type</code> for this content type.
   */
  public String getRepresentation()
  {
    return representation;
  }
}
