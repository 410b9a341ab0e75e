/* Stand-in for the Atlassian platform's Coordinate (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.webresource.api.prebake;

public class Coordinate
{}
