/* Stand-in for the Atlassian platform's RenderContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer;

public class RenderContext
{}
