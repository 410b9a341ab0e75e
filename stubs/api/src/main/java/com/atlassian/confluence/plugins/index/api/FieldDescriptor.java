/* Stand-in for Confluence's FieldDescriptor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor
{}
