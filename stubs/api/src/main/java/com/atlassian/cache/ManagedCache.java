/* Stand-in for the Atlassian platform's ManagedCache (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.cache;

public class ManagedCache
{}
