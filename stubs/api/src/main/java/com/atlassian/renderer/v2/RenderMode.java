/* Stand-in for the Atlassian platform's RenderMode (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2;

public enum RenderMode
{}
