/* Stand-in for the Atlassian platform's BandanaContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.bandana;

public class BandanaContext
{}
