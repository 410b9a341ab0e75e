/* Stand-in for the Atlassian platform's ProgressMeter (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.core.util;

public class ProgressMeter
{}
