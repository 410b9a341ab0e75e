/* Stand-in for the Atlassian platform's Group (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.user;

public class Group
{}
