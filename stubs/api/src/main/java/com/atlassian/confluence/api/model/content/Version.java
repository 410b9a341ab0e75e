/* Stand-in for Confluence's Version (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content;

public class Version
{}
