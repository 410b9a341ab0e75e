/* Stand-in for the Atlassian platform's ApplicationLinkRequest (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.applinks.api;

public class ApplicationLinkRequest
{}
