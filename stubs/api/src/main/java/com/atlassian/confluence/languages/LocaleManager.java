/* Stand-in for Confluence's LocaleManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.languages;

public class LocaleManager
{}
