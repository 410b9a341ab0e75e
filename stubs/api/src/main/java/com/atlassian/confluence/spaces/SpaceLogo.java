/* Stand-in for Confluence's SpaceLogo (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

public class SpaceLogo
{}
