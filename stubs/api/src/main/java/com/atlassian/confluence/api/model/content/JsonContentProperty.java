/* Stand-in for Confluence's JsonContentProperty (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content;

public class JsonContentProperty
{}
