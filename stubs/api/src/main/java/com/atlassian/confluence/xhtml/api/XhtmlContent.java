/* Stand-in for Confluence's XhtmlContent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

public class XhtmlContent
{}
