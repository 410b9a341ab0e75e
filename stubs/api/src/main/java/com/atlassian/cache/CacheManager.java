/* Stand-in for the Atlassian platform's CacheManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.cache;

public class CacheManager
{}
