/* Stand-in for Confluence's VelocitySitemeshPage (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.profiling;

public class VelocitySitemeshPage
{}
