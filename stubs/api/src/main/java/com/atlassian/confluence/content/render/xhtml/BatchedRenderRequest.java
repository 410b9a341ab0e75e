/* Stand-in for Confluence's BatchedRenderRequest (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

public class BatchedRenderRequest
{}
