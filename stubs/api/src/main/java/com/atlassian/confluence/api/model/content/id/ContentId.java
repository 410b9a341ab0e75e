/* Stand-in for Confluence's ContentId (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content.id;

public class ContentId
{}
