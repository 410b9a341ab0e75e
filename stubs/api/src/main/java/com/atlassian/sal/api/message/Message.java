/* Stand-in for SAL's Message (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.message;

public class Message
{}
