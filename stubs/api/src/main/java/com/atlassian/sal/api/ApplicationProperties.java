/* Stand-in for SAL's ApplicationProperties (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api;

public class ApplicationProperties
{}
