/* Stand-in for Confluence's I18NBeanFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.i18n;

public class I18NBeanFactory
{}
