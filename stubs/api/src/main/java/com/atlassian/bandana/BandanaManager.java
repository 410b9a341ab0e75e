/* Stand-in for the Atlassian platform's BandanaManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.bandana;

public class BandanaManager
{}
