/* Stand-in for the Atlassian platform's Cache (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.cache;

public class Cache<T0, T1>
{}
