/* Stand-in for Confluence's I18NBean (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.i18n;

public interface I18NBean
{}
