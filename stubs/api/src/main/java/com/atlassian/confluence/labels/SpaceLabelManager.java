/* Stand-in for Confluence's SpaceLabelManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

public class SpaceLabelManager
{}
