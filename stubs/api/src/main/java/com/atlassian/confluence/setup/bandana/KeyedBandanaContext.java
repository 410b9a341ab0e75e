/* Stand-in for Confluence's KeyedBandanaContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.setup.bandana;

public interface KeyedBandanaContext
{}
