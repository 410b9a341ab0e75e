/* Stand-in for the Atlassian platform's HtmlSafe (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.velocity.htmlsafe;

/**
 * Without a retention this annotation is not visible to reflection at run time, unlike the real
 * one, which is kept at run time.
 */
public @interface HtmlSafe
{}
