/* Stand-in for Confluence's ElementIdCreator (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

public class ElementIdCreator
{}
