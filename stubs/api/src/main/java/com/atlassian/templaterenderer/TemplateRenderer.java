/* Stand-in for the Atlassian platform's TemplateRenderer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.templaterenderer;

public class TemplateRenderer
{}
