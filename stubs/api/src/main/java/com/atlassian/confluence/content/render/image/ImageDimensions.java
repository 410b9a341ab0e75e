/* Stand-in for Confluence's ImageDimensions (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.image;

public class ImageDimensions
{}
