/* Stand-in for Confluence's OutgoingLink (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.links;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * A link from content to a page named by space key and title.
 */
public class OutgoingLink
{
  // ********************************* Fields *********************************

  private final ContentEntityObject sourceContent;

  private final String destinationSpaceKey;

  private final String destinationPageTitle;

  // ****************************** Initializers ******************************

  public OutgoingLink(final ContentEntityObject sourceContent,
      final String destinationSpaceKey, final String destinationPageTitle)
  {
    this.sourceContent = sourceContent;
    this.destinationSpaceKey = destinationSpaceKey;
    this.destinationPageTitle = destinationPageTitle;
  }

  // ********************************* Methods ********************************

  public ContentEntityObject getSourceContent()
  {
    return sourceContent;
  }

  public String getDestinationSpaceKey()
  {
    return destinationSpaceKey;
  }

  public String getDestinationPageTitle()
  {
    return destinationPageTitle;
  }

  @Override
  public String toString()
  {
    return sourceContent.getIdAsString() + " -> " + destinationSpaceKey + ':'
        + destinationPageTitle;
  }
}
