/* Stand-in for Confluence's HTMLSearchableTextExtractor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.lucene.extractor;

public class HTMLSearchableTextExtractor
{}
