/* Stand-in for Confluence's BlogPost (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

/**
 * A blog post of a space.
 */
public class BlogPost extends AbstractPage
{
  // ********************************* Methods ********************************

  @Override
  public String getType()
  {
    return "blogpost";
  }
}
