/* Stand-in for the Atlassian platform's RenderUtils (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2;

public class RenderUtils
{}
