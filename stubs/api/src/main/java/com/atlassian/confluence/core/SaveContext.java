/* Stand-in for Confluence's SaveContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

public class SaveContext
{}
