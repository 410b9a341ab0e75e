/* Stand-in for the Atlassian platform's Timeout (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.util.concurrent;

/**
 * A time limit of a rendering; the project only passes it on.
 */
public class Timeout
{}
