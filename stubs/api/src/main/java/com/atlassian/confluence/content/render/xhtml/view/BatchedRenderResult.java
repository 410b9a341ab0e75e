/* Stand-in for Confluence's BatchedRenderResult (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.view;

public class BatchedRenderResult
{}
