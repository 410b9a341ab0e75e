/* Stand-in for Confluence's ImportContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.importexport;

public class ImportContext
{}
