/* Stand-in for Confluence's Labelling (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

public class Labelling
{}
