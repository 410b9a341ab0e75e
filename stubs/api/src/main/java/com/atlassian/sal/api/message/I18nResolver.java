/* Stand-in for SAL's I18nResolver (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.message;

public class I18nResolver
{}
