/* Stand-in for Confluence's ImagePlaceholder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

public class ImagePlaceholder
{}
