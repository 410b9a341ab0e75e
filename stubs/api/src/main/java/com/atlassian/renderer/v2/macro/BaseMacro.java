/* Stand-in for the Atlassian platform's BaseMacro (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2.macro;

public class BaseMacro
{}
