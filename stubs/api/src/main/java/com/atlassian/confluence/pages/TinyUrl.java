/* Stand-in for Confluence's TinyUrl (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

public class TinyUrl
{}
