/* Stand-in for Confluence's GeneralUtil (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util;

public class GeneralUtil
{}
