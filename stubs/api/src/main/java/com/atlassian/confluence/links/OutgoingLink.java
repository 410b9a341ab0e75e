/* Stand-in for Confluence's OutgoingLink (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.links;

public class OutgoingLink
{}
