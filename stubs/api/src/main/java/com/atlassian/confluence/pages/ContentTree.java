/* Stand-in for Confluence's ContentTree (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

/**
 * A tree of content handed along with a conversion; the project only passes it
 * on.
 */
public class ContentTree
{
}
