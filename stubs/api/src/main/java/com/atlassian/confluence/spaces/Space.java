/* Stand-in for Confluence's Space (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

public interface Space
{}
