/* Stand-in for Confluence's PageHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.themes;

public class PageHelper
{}
