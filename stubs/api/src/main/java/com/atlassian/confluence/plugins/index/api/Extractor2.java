/* Stand-in for Confluence's Extractor2 (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.index.api;

public interface Extractor2
{}
