/* Stand-in for the Atlassian platform's Timeout (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.util.concurrent;

public class Timeout
{}
