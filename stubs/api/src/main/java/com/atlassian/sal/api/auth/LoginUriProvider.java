/* Stand-in for SAL's LoginUriProvider (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.auth;

public class LoginUriProvider
{}
