/* Stand-in for SAL's TimeZoneManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.timezone;

public class TimeZoneManager
{}
