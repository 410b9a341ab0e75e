/* Stand-in for the Atlassian platform's HtmlEncoder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.html.encode;

public class HtmlEncoder
{}
