/* Stand-in for Confluence's BaseConfluenceCondition (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

public class BaseConfluenceCondition
{}
