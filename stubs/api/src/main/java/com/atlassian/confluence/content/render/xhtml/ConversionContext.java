/* Stand-in for Confluence's ConversionContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext
{}
