/* Stand-in for SAL's UserManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.user;

public class UserManager
{}
