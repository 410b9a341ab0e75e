/* Stand-in for Confluence's Labelable (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

public class Labelable
{}
