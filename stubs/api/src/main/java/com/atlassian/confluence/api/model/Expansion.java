/* Stand-in for Confluence's Expansion (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model;

public class Expansion
{}
