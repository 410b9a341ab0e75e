/* Stand-in for the Atlassian platform's Option (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.fugue;

public class Option<T>
{}
